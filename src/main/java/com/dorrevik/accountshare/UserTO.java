/*
 * Holds one user's account and profile data as parsed from JSON through Gson key mappings, and
 * passes it between Android components as a Parcelable. Profile values such as names, gender,
 * level and location live in a nested Member object and are reached through delegating getters and
 * setters. Counters, tokens and login data are fields of this class. Identity is the mid alone: it
 * is used by equals and hashCode and to build the avatar URI. Error checks read the error code and
 * message inherited from ResTO.
 */
package com.dorrevik.accountshare;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrevik.accountshare.core.ResTO;
import com.google.gson.annotations.SerializedName;

/**
 * 用户信息实体类
 */
public class UserTO extends ResTO implements Parcelable {

	/**
	 * Rebuilds a UserTO through the private Parcel constructor, which must read values in the same
	 * order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<UserTO> CREATOR = new Parcelable.Creator<UserTO>() {
		public UserTO createFromParcel(Parcel source) {
			return new UserTO(source);
		}

		public UserTO[] newArray(int size) {
			return new UserTO[size];
		}
	};

	/**
	 * Value of scoreCode that makes isGetScore return true.
	 */
	private final int CODE_GET_SCORE = 200;

	@SerializedName("score_code")
	private int scoreCode;

	@SerializedName("integral")
	private int score;

	@SerializedName("wealth")
	private int coin;

	@SerializedName("member")
	private Member member;

	@SerializedName("collectNumber")
	private int likeNum;

	@SerializedName("access_token")
	private String token;

	@SerializedName("refresh_token")
	private String refreshToken;

	@SerializedName("mid")
	private long mid;

	@SerializedName("password")
	private String password;

	@SerializedName("last_login_time")
	private String lastLoginTimeStr;

	/**
	 * Kept apart from last_login_time above, because the JSON can carry the time both as a string
	 * and as a number, and each goes to its own field.
	 */
	@SerializedName("lastLoginTime")
	private long lastLoginTime;

	@SerializedName("created_date")
	private long createdDate;

	@SerializedName("loginStr")
	private String loginStr;

	/**
	 * Defaults to "0" for objects built with the public constructor; the Parcel constructor
	 * replaces it with whatever was written.
	 */
	@SerializedName("emi")
	private String encryptedStr = "0";

	@SerializedName("followCount")
	private int followNum;

	@SerializedName("fansCount")
	private int fansNum;

	/** 私有标识，0：不私有，1：私有 */
	@SerializedName("isProtected")
	private int publicStatus = 0;

	/**
	 * 我是否关注了用户
	 */
	@SerializedName("isFollowed")
	private boolean isFollowed;

	@SerializedName("rewardScore")
	private int rewardScore;

	@SerializedName("rewardCoin")
	private int rewardCoin;

	@SerializedName("vcode_url")
	private String vcodeUrl;

	@SerializedName("missionCount")
	private int missionCount;

	@SerializedName("umid")
	private String umid;

	/**
	 * Gives every new instance an empty Member, so the delegating getters and setters can be
	 * called before setMember without a NullPointerException.
	 */
	public UserTO() {
		member = new Member();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
	 * method without the other shifts every later read. Member is restored with its own class
	 * loader, and isFollowed comes back from one byte, 1 for true.
	 */
	private UserTO(Parcel in) {
		scoreCode = in.readInt();
		score = in.readInt();
		coin = in.readInt();
		member = in.readParcelable(Member.class.getClassLoader());
		token = in.readString();
		refreshToken = in.readString();
		mid = in.readLong();
		password = in.readString();
		lastLoginTimeStr = in.readString();
		lastLoginTime = in.readLong();
		createdDate = in.readLong();
		loginStr = in.readString();
		encryptedStr = in.readString();
		followNum = in.readInt();
		fansNum = in.readInt();
		likeNum = in.readInt();
		rewardScore = in.readInt();
		rewardCoin = in.readInt();
		publicStatus = in.readInt();
		isFollowed = in.readByte() != 0;
		vcodeUrl = in.readString();
		missionCount = in.readInt();
		umid = in.readString();
	}

	/**
	 * Two users are equal when their mid matches, whatever their tokens or profile values;
	 * hashCode also uses only mid, so the pair stays consistent in hash-based collections.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof UserTO) {
			UserTO user = (UserTO) o;
			return this.mid == user.mid;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit mid into 32 bits by XORing its high and low halves; for example, mid
		// 0x100000001 gives 1 ^ 1 = 0.
		return (int) (mid ^ (mid >>> 32));
	}

	@Override
	public String toString() {
		return member.getUserName();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getUserName() {
		return member.getUserName();
	}

	public void setUserName(String userName) {
		member.setUserName(userName);
	}

	public long getMid() {
		return mid;
	}

	public void setMid(long mid) {
		this.mid = mid;
	}

	public String getNickName() {
		return member.getNickName();
	}

	public void setNickName(String nickName) {
		member.setNickName(nickName);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLastLoginTimeStr() {
		return lastLoginTimeStr;
	}

	public void setLastLoginTimeStr(String lastLoginTimeStr) {
		this.lastLoginTimeStr = lastLoginTimeStr;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getPhoneNum() {
		return member.getPhoneNum();
	}

	public void setPhoneNum(String phoneNum) {
		member.setPhoneNum(phoneNum);
	}

	public int getGender() {
		return member.getGender();
	}

	public void setGender(int gender) {
		member.setGender(gender);
	}

	/**
	 * 获取爱好
	 */
	public String getHobby() {
		return member.getHobby();
	}

	/**
	 * Builds the avatar URI from mid on each call rather than reading Member's icon, so a value
	 * given to setIcon is not what this returns.
	 */
	public String getIcon() {
		return UriHelper.getAvatarUri(String.valueOf(getMid()));
	}

	public void setIcon(String icon) {
		member.setIcon(icon);
	}

	public int getLevel() {
		return member.getLevel();
	}

	public void setLevel(int level) {
		member.setLevel(level);
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public String getLoginStr() {
		return loginStr;
	}

	public void setLoginStr(String loginStr) {
		this.loginStr = loginStr;
	}

	public String getEncryptedStr() {
		return encryptedStr;
	}

	public void setEncryptedStr(String encryptedStr) {
		this.encryptedStr = encryptedStr;
	}

	public int getFollowNum() {
		return followNum;
	}

	public void setFollowNum(int followNum) {
		this.followNum = followNum;
	}

	public int getFansNum() {
		return fansNum;
	}

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
	}

	public String getSignature() {
		return member.getSignature();
	}

	public void setSignature(String signature) {
		member.setSignature(signature);
	}

	/**
	 * 判定是否私密
	 * 
	 * @return 是否私有 0：不私有，1：私有
	 */
	public boolean isProtected() {
		// Only a status of exactly 1 counts as protected; 0 or any other number reads as not
		// protected.
		return 1 == publicStatus;
	}

	/**
	 * 获取隐私标识
	 * 
	 * @return 隐私标识，0：不私有，1：私有
	 */
	public int getPublicStatus() {
		return publicStatus;
	}

	public void setProtected(boolean isProtected) {
		this.publicStatus = isProtected ? 1 : 0;
	}

	public boolean isFollowed() {
		return isFollowed;
	}

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	/**
	 * Point and gold counts are kept in Member and are separate from the score and coin fields of
	 * this class.
	 */
	public void setPointCount(int pointCount) {
		member.setPointCount(pointCount);
	}

	public void setGoldCount(int goldCount) {
		member.setGoldCount(goldCount);
	}

	public int getPointCount() {
		return member.getPointCount();
	}

	public int getGoldCount() {
		return member.getGoldCount();
	}

	public String getBirthday() {
		return member.getBirthday();
	}

	public void setBirthday(String birthday) {
		member.setBirthday(birthday);
	}

	public String getLevelName() {
		return member.getLevelName();
	}

	public void setLevelName(String levelName) {
		member.setLevelName(levelName);
	}

	public void setCity(String city) {
		member.setCity(city);
	}

	public String getCity() {
		return member.getCity();
	}

	public String getAddr() {
		return member.getAddr();
	}

	public void setAddr(String addr) {
		member.setAddr(addr);
	}

	public int getAreaId() {
		return member.getAreaId();
	}

	public void setAreaId(int areaId) {
		member.setAreaId(areaId);
	}

	public void setPublicStatus(int publicStatus) {
		this.publicStatus = publicStatus;
	}

	public int getScoreCode() {
		return scoreCode;
	}

	public boolean isGetScore() {
		return CODE_GET_SCORE == scoreCode;
	}

	public void setScoreCode(int scoreCode) {
		this.scoreCode = scoreCode;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getCoin() {
		return coin;
	}

	/**
	 * Writes the coin field that getCoin returns.
	 */
	public void setGold(int gold) {
		this.coin = gold;
	}

	/**
	 * Replaces Member and stamps it with the avatar URI built from the current mid, so mid should
	 * be set first; a null member throws a NullPointerException here.
	 */
	public void setMember(Member member) {
		this.member = member;
		this.member.setIcon(UriHelper.getAvatarUri(String.valueOf(getMid())));
	}

	public int getRewardScore() {
		return rewardScore;
	}

	public void setRewardScore(int rewardScore) {
		this.rewardScore = rewardScore;
	}

	public int getRewardCoin() {
		return rewardCoin;
	}

	public void setRewardCoin(int rewardCoin) {
		this.rewardCoin = rewardCoin;
	}

	public int getLikeNum() {
		return likeNum;
	}

	public void setLikeNum(int likeNum) {
		this.likeNum = likeNum;
	}

	public Member getMember() {
		return member;
	}

	public String getVcodeUrl() {
		return vcodeUrl;
	}

	public void setVcodeUrl(String vcodeUrl) {
		this.vcodeUrl = vcodeUrl;
	}

	/**
	 * 是否带有验证码的错误。 (由错误码决定)
	 * 
	 * @return true 错误来自验证码
	 */
	public boolean hasVcodeUrl() {
		// Decides from error code 2001 only, not from whether vcodeUrl holds a value.
		return 2001 == getErrorCode();
	}

	public int getMissionCount() {
		return missionCount;
	}

	public void setMissionCount(int missionCount) {
		this.missionCount = missionCount;
	}

	public String getUmid() {
		return umid;
	}

	public void setUmid(String umid) {
		this.umid = umid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The order here defines the Parcel layout that the private constructor reads back; the
		// flag argument is ignored and Member is written with flags 0.
		dest.writeInt(scoreCode);
		dest.writeInt(score);
		dest.writeInt(coin);
		dest.writeParcelable(member, 0);
		dest.writeString(token);
		dest.writeString(refreshToken);
		dest.writeLong(mid);
		dest.writeString(password);
		dest.writeString(lastLoginTimeStr);
		dest.writeLong(lastLoginTime);
		dest.writeLong(createdDate);
		dest.writeString(loginStr);
		dest.writeString(encryptedStr);
		dest.writeInt(followNum);
		dest.writeInt(fansNum);
		dest.writeInt(likeNum);
		dest.writeInt(rewardScore);
		dest.writeInt(rewardCoin);
		dest.writeInt(publicStatus);
		// The boolean goes in as a byte, 1 or 0, matching the readByte check in the constructor.
		dest.writeByte((byte) (isFollowed ? 1 : 0));
		dest.writeString(vcodeUrl);
		dest.writeInt(missionCount);
		dest.writeString(umid);
	}

	/**
	 * 是否有错误（系统）
	 * 
	 * @return boolean
	 */
	@Override
	public boolean hasError() {
		// Any code other than 200, including 0, counts as an error.
		return getErrorCode() != 200;
	}

	/**
	 * 是否有错误消息（验证码或其他）
	 * 
	 * @return boolean
	 */
	public boolean hasErrorMsg() {
		// Unlike hasError, a code of 0 or below is not enough on its own. For example, code 0 with
		// a null message gives false here but true from hasError. Any non-null message gives true,
		// even with code 200.
		return (getErrorCode() > 0 && getErrorCode() != 200) || getErrorMsg() != null;
	}
}
