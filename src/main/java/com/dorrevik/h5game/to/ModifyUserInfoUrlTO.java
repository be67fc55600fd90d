/*
 * Holds four profile strings: gender, birthday, city address and interest. Gson SerializedName
 * annotations fix their JSON keys, and there are plain getters and setters.
 */
package com.dorrevik.h5game.to;

import com.google.gson.annotations.SerializedName;

public class ModifyUserInfoUrlTO {
	@SerializedName("gender")
	String gender;
	
	@SerializedName("birthday")
	String birthday;

	/**
	 * The key is fixed as camel-case "cityAddress", so renaming the field does not change the
	 * JSON.
	 */
	@SerializedName("cityAddress")
	String cityAddress;

	@SerializedName("interest")
	String interest;

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setCityAddress(String cityAddress) {
		this.cityAddress = cityAddress;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getCityAddress() {
		return cityAddress;
	}

	public String getInterest() {
		return interest;
	}
	

}
