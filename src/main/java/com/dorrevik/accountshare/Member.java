/*
 * Carries a user's profile two ways: Gson fills the fields from server JSON using the
 * @SerializedName keys, and Parcelable lets the same object pass between Android components. The
 * Parcel constructor and writeToParcel handle the fifteen fields in one fixed sequence, so a field
 * that is added or moved must change in both places together. Setters let the profile be edited
 * before it is sent or stored again.
 */
package com.dorrevik.accountshare;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 用户资料
 */
public class Member implements Parcelable {

	/**
	 * Android rebuilds a Member from a Parcel through this static CREATOR, which calls the private
	 * Parcel constructor; newArray only allocates an array of nulls of the requested size.
	 */
	public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
		public Member createFromParcel(Parcel source) {
			return new Member(source);
		}

		public Member[] newArray(int size) {
			return new Member[size];
		}
	};

	@SerializedName("userName")
	private String userName;

	@SerializedName("nickName")
	private String nickName;

	/**
	 * The JSON key differs from the field name: "phone" fills phoneNum. Renaming the field is
	 * harmless, but changing the key breaks parsing.
	 */
	@SerializedName("phone")
	private String phoneNum;

	@SerializedName("gender")
	private int gender;

	@SerializedName("hobby")
	private String hobby;

	@SerializedName("icon")
	private String icon;

	@SerializedName("level")
	private int level;

	@SerializedName("levelName")
	private String levelName;

	/**
	 * The JSON keys "quote", "score" and "money" map to signature, pointCount and goldCount, so
	 * search by key, not by field name, when matching server data.
	 */
	@SerializedName("quote")
	private String signature;

	@SerializedName("score")
	private int pointCount;

	@SerializedName("money")
	private int goldCount;

	@SerializedName("birthday")
	private String birthday;

	@SerializedName("city")
	private String city;

	@SerializedName("addr")
	private String addr;

	@SerializedName("areaId")
	private int areaId;

	/**
	 * Gson and other callers use this empty constructor, so strings start as null and ints start
	 * as 0 until JSON or setters fill them.
	 */
	public Member() {
	}

	/**
	 * Reads must follow writeToParcel exactly, string and int alike. A single slip shifts every
	 * later value, for example putting the gender int into hobby's slot.
	 */
	private Member(Parcel in) {
		userName = in.readString();
		nickName = in.readString();
		phoneNum = in.readString();
		gender = in.readInt();
		hobby = in.readString();
		icon = in.readString();
		level = in.readInt();
		levelName = in.readString();
		signature = in.readString();
		pointCount = in.readInt();
		goldCount = in.readInt();
		birthday = in.readString();
		city = in.readString();
		addr = in.readString();
		areaId = in.readInt();
	}

	/**
	 * Null strings are written as null and come back as null, so a partly filled profile survives
	 * the round trip unchanged.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userName);
		dest.writeString(nickName);
		dest.writeString(phoneNum);
		dest.writeInt(gender);
		dest.writeString(hobby);
		dest.writeString(icon);
		dest.writeInt(level);
		dest.writeString(levelName);
		dest.writeString(signature);
		dest.writeInt(pointCount);
		dest.writeInt(goldCount);
		dest.writeString(birthday);
		dest.writeString(city);
		dest.writeString(addr);
		dest.writeInt(areaId);
	}

	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getHobby() {
		return hobby;
	}

	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getPointCount() {
		return pointCount;
	}

	public void setPointCount(int pointCount) {
		this.pointCount = pointCount;
	}

	public int getGoldCount() {
		return goldCount;
	}

	public void setGoldCount(int goldCount) {
		this.goldCount = goldCount;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}
}
