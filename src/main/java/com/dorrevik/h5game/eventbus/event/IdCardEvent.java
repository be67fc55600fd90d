/*
 * Immutable carrier that hands on an identity check's outcome: a result code, the ID number, the
 * real name, and a flag saying whether further info must be filled in, all fixed at construction.
 */
package com.dorrevik.h5game.eventbus.event;

/**
 * 此类描述的是:认证和完善信息后传递数据使用
 */
public class IdCardEvent {
    /** 是否要求填写完善信息*/
    public static final int  REALINFO_OPTIONAL = 1; //1要求 0不要求
    /** 认证结果 */
    public final int result;
    /** 身份证号 */
    public final String idCard;
    /** 姓名 */
    public final String realName;
    /**
     * Holds the same 1/0 flag that REALINFO_OPTIONAL names, where 1 means the further info is
     * required.
     */
    public final int realInfoOptional;


    public IdCardEvent(int result, String idCard,  String realName, int realInfoOptional) {
        this.result = result;
        this.idCard = idCard;
        this.realName = realName;
        this.realInfoOptional = realInfoOptional;
    }


}
