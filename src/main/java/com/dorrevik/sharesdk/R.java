package com.dorrevik.sharesdk;

public final class R {
    public static final class array {
        public static final int FriendsCircles=0x7f0d0000;
        public static final int MicroChat=0x7f0d0001;
        public static final int Qzone=0x7f0d0002;
        public static final int RenRenNet=0x7f0d0003;
        public static final int SinaWeibo=0x7f0d0004;
        public static final int TencentWeibo=0x7f0d0005;
        public static final int dorrevik_sharesdk_all_platforms=0x7f0d0006;
        public static final int dorrevik_sharesdk_container_items=0x7f0d0007;
        public static final int qq=0x7f0d0008;
    }
    public static final class color {
        public static final int dorrevik_sharesdk_item_label=0x7f0c0032;
        public static final int dorrevik_sharesdk_share_title=0x7f0c0033;
    }
    public static final class dimen {
        public static final int dorrevik_sharesdk_item_label_size=0x7f080087;
        public static final int dorrevik_sharesdk_title_size=0x7f080088;
    }
    public static final class drawable {
        public static final int dorrevik_share_bg_dialog=0x7f02007e;
        public static final int dorrevik_share_progress=0x7f02007f;
        public static final int dorrevik_share_progress_blue=0x7f020080;
        public static final int dorrevik_sharesdk_default_image=0x7f020081;
        public static final int dorrevik_sharesdk_share_common_qq_zone_n=0x7f020082;
        public static final int dorrevik_sharesdk_share_common_qq_zone_s=0x7f020083;
        public static final int dorrevik_sharesdk_share_common_renren_n=0x7f020084;
        public static final int dorrevik_sharesdk_share_common_renren_s=0x7f020085;
        public static final int dorrevik_sharesdk_share_common_sina_weibo_n=0x7f020086;
        public static final int dorrevik_sharesdk_share_common_sina_weibo_s=0x7f020087;
        public static final int dorrevik_sharesdk_share_common_tencent_weibo_n=0x7f020088;
        public static final int dorrevik_sharesdk_share_common_tencent_weibo_s=0x7f020089;
        public static final int dorrevik_sharesdk_share_popup_bg_n=0x7f02008a;
        public static final int dorrevik_sharesdk_share_popup_content_bg_n=0x7f02008b;
        public static final int dorrevik_sharesdk_share_popup_list_kongjian_n=0x7f02008c;
        public static final int dorrevik_sharesdk_share_popup_list_more_n=0x7f02008d;
        public static final int dorrevik_sharesdk_share_popup_list_qq_n=0x7f02008e;
        public static final int dorrevik_sharesdk_share_popup_list_quanzi_n=0x7f02008f;
        public static final int dorrevik_sharesdk_share_popup_list_qzone_n=0x7f020090;
        public static final int dorrevik_sharesdk_share_popup_list_renren_n=0x7f020091;
        public static final int dorrevik_sharesdk_share_popup_list_sina_n=0x7f020092;
        public static final int dorrevik_sharesdk_share_popup_list_tengxun_n=0x7f020093;
        public static final int dorrevik_sharesdk_share_popup_list_weixin_n=0x7f020094;
        public static final int dorrevik_sharesdk_share_popup_listselected_p=0x7f020095;
        public static final int dorrevik_sharesdk_share_popup_segmentation_line_n=0x7f020096;
        public static final int ic_launcher=0x7f020099;
        public static final int listview_selector=0x7f02009e;
    }
    public static final class id {
        public static final int authority_progress=0x7f0e00e1;
        public static final int dorrevik_sharesdk_authority_page=0x7f0e00e0;
        public static final int dorrevik_sharesdk_cancel_share=0x7f0e00e6;
        public static final int dorrevik_sharesdk_commit_share=0x7f0e00e7;
        public static final int dorrevik_sharesdk_container=0x7f0e00e5;
        public static final int dorrevik_sharesdk_contanier=0x7f0e00e8;
        public static final int dorrevik_sharesdk_item=0x7f0e00e9;
        public static final int dorrevik_sharesdk_sharecontent=0x7f0e00e3;
        public static final int dorrevik_sharesdk_sharetitle=0x7f0e00e2;
        public static final int progress=0x7f0e00a1;
        public static final int share_image=0x7f0e00e4;
    }
    public static final class layout {
        public static final int dorrevik_sharesdk_authoritypage_layout=0x7f04003d;
        public static final int dorrevik_sharesdk_share_common_layout=0x7f04003e;
        public static final int dorrevik_sharesdk_share_mainui_page_layout=0x7f04003f;
        public static final int dorrevik_sharesdk_viewitem_layout=0x7f040040;
        public static final int sharesdk_waiting_progress=0x7f04005d;
    }
    public static final class string {
        public static final int dorrevik_share_execute_progress_tip=0x7f07008f;
        public static final int dorrevik_share_upgrade_wechat_client=0x7f070090;
        public static final int dorrevik_sharesdk_access_token_out_date=0x7f070091;
        public static final int dorrevik_sharesdk_authority_failure=0x7f070092;
        public static final int dorrevik_sharesdk_authority_successed=0x7f070093;
        public static final int dorrevik_sharesdk_cancel_share=0x7f070094;
        public static final int dorrevik_sharesdk_commit_share=0x7f070095;
        public static final int dorrevik_sharesdk_default_comment=0x7f070096;
        public static final int dorrevik_sharesdk_errcode_cancel=0x7f070097;
        public static final int dorrevik_sharesdk_errcode_deny=0x7f070098;
        public static final int dorrevik_sharesdk_errcode_success=0x7f070099;
        public static final int dorrevik_sharesdk_errcode_unknown=0x7f07009a;
        public static final int dorrevik_sharesdk_friends_circle_title=0x7f07009b;
        public static final int dorrevik_sharesdk_friends_net_title=0x7f07009c;
        public static final int dorrevik_sharesdk_hint_title=0x7f07009d;
        public static final int dorrevik_sharesdk_microchat_title=0x7f07009e;
        public static final int dorrevik_sharesdk_more_title=0x7f07009f;
        public static final int dorrevik_sharesdk_no_wx_client=0x7f0700a0;
        public static final int dorrevik_sharesdk_qq_title=0x7f0700a1;
        public static final int dorrevik_sharesdk_qq_zone_title=0x7f0700a2;
        public static final int dorrevik_sharesdk_share_failed=0x7f0700a3;
        public static final int dorrevik_sharesdk_share_failed_platform=0x7f0700a4;
        public static final int dorrevik_sharesdk_share_no_local_image=0x7f0700a5;
        public static final int dorrevik_sharesdk_share_successful=0x7f0700a6;
        public static final int dorrevik_sharesdk_share_successful_platform=0x7f0700a7;
        public static final int dorrevik_sharesdk_sina_title_tag=0x7f0700a8;
        public static final int dorrevik_sharesdk_sina_weibo_title=0x7f0700a9;
        public static final int dorrevik_sharesdk_tencet_weibo_title=0x7f0700aa;
        public static final int dorrevik_sharesdk_title=0x7f0700ab;
        public static final int dorrevik_sharesdk_title_dangle=0x7f0700ac;
        public static final int dorrevik_sharesdk_touch_cancel_share=0x7f0700ad;
        public static final int dorrevik_sharesdk_try_again=0x7f0700ae;
        public static final int dorrevik_sharesdk_without_platforms=0x7f0700af;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f09000c;
        public static final int AppTheme=0x7f0900a7;
        public static final int Dorrevik_ShareSDKDialogTheme=0x7f0900c9;
        public static final int Dorrevik_ShareSDK_Button=0x7f0900ca;
        public static final int Dorrevik_ShareSDK_LitView=0x7f0900cb;
        public static final int dorrevik_share_dialog=0x7f090185;
        public static final int dorrevik_share_progress_loading=0x7f090186;
    }
}
