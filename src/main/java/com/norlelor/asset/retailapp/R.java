package com.norlelor.asset.retailapp;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int adviewId=0x7f010000;
        public static final int bannerLableColor=0x7f010002;
        public static final int bannerRatio=0x7f010001;
        public static final int group=0x7f010006;
        public static final int isHtml=0x7f010004;
        public static final int menuCloseDelay=0x7f01000f;
        public static final int menuContentBackground=0x7f01000e;
        public static final int menuHandleBackground=0x7f01000d;
        public static final int menuHandleText=0x7f01000a;
        public static final int menuHandleTextColor=0x7f01000b;
        public static final int menuHandleTextSize=0x7f01000c;
        public static final int menuItemBackground=0x7f010012;
        public static final int menuItemTextColor=0x7f010010;
        public static final int menuItemTextSize=0x7f010011;
        public static final int pivotX=0x7f010008;
        public static final int pivotY=0x7f010009;
        public static final int progressIndicator=0x7f010005;
        public static final int rotation=0x7f010007;
        public static final int viewMode=0x7f010003;
    }
    public static final class bool {
        public static final int cfg_map_store_popup=0x7f070000;
        public static final int cfg_tns_register=0x7f070001;
        public static final int show_all_stores_default=0x7f070002;
    }
    public static final class color {
        public static final int black_text=0x7f050000;
        public static final int button_text=0x7f050009;
        public static final int catalog_details_text=0x7f05000c;
        public static final int category_header_bg=0x7f050018;
        public static final int category_scroller_bg=0x7f050011;
        public static final int category_scroller_text=0x7f05000f;
        public static final int category_title_bg=0x7f050017;
        public static final int category_title_text=0x7f05000e;
        public static final int details_text=0x7f05000b;
        public static final int divider=0x7f050016;
        public static final int dropdown_item_bg=0x7f050015;
        public static final int gray_text=0x7f050002;
        public static final int list_item_text=0x7f05000a;
        public static final int loader_indicator_bg=0x7f050014;
        public static final int loader_indicator_text=0x7f050010;
        public static final int main_item_text=0x7f050008;
        public static final int main_menu_text_color=0x7f05001d;
        public static final int menu_item_normal=0x7f05001a;
        public static final int menu_item_pressed=0x7f050019;
        public static final int red_text=0x7f050003;
        public static final int shoppinglist_item_text=0x7f050012;
        public static final int spot_indicator_bg=0x7f050013;
        public static final int store_popup_text=0x7f05000d;
        public static final int tab_bkg=0x7f050004;
        public static final int tab_normal=0x7f050005;
        public static final int tab_selected=0x7f050006;
        public static final int title_text=0x7f05001b;
        public static final int title_text_background=0x7f05001c;
        public static final int view_title_text=0x7f050007;
        public static final int white_text=0x7f050001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int bg_action_bar=0x7f020001;
        public static final int bg_action_item=0x7f020002;
        public static final int bg_btn=0x7f020003;
        public static final int bg_btn_buy=0x7f020004;
        public static final int bg_btn_menu=0x7f020005;
        public static final int bg_category_arrow=0x7f020006;
        public static final int bg_cover=0x7f020007;
        public static final int bg_details_panel=0x7f020008;
        public static final int bg_dialog=0x7f020009;
        public static final int bg_dropdown=0x7f02000a;
        public static final int bg_editable_text=0x7f02000b;
        public static final int bg_inner=0x7f02000c;
        public static final int bg_main_panel=0x7f02000d;
        public static final int bg_menu=0x7f02000e;
        public static final int bg_menu_item=0x7f02000f;
        public static final int bg_menu_item_pressed=0x7f020010;
        public static final int bg_menu_item_unpressed=0x7f020011;
        public static final int bg_popup_store=0x7f020012;
        public static final int bg_row=0x7f020013;
        public static final int bg_row_product=0x7f020014;
        public static final int bg_services=0x7f020015;
        public static final int bg_splash=0x7f020016;
        public static final int btn_findme=0x7f020017;
        public static final int divider_line_menu=0x7f020018;
        public static final int empty=0x7f020019;
        public static final int expand_indicator=0x7f02001a;
        public static final int ic_arrow_down=0x7f02001b;
        public static final int ic_arrow_up=0x7f02001c;
        public static final int ic_bar_search=0x7f02001d;
        public static final int ic_btn_cart=0x7f02001e;
        public static final int ic_btn_customer_profile=0x7f02001f;
        public static final int ic_btn_feedback=0x7f020020;
        public static final int ic_btn_inventory=0x7f020021;
        public static final int ic_btn_product_catalog=0x7f020022;
        public static final int ic_btn_shopping_list=0x7f020023;
        public static final int ic_btn_special_offers=0x7f020024;
        public static final int ic_btn_store_locator=0x7f020025;
        public static final int ic_btn_stores=0x7f020026;
        public static final int ic_bullet_checked=0x7f020027;
        public static final int ic_bullet_default=0x7f020028;
        public static final int ic_call=0x7f020029;
        public static final int ic_email=0x7f02002a;
        public static final int ic_facebook=0x7f02002b;
        public static final int ic_favorite_star=0x7f02002c;
        public static final int ic_favorite_star_disable=0x7f02002d;
        public static final int ic_find_me=0x7f02002e;
        public static final int ic_find_me_pressed=0x7f02002f;
        public static final int ic_info=0x7f020030;
        public static final int ic_launcher_application=0x7f020031;
        public static final int ic_locate=0x7f020032;
        public static final int ic_marker_default=0x7f020033;
        public static final int ic_menu_add=0x7f020034;
        public static final int ic_menu_barcode=0x7f020035;
        public static final int ic_menu_clear_history=0x7f020036;
        public static final int ic_menu_delete=0x7f020037;
        public static final int ic_menu_dropdown=0x7f020038;
        public static final int ic_menu_edit=0x7f020039;
        public static final int ic_menu_info_details=0x7f02003a;
        public static final int ic_menu_search=0x7f02003b;
        public static final int ic_menu_share=0x7f02003c;
        public static final int ic_rating_item_empty=0x7f02003d;
        public static final int ic_rating_item_filled=0x7f02003e;
        public static final int ic_search=0x7f02003f;
        public static final int ic_show_all=0x7f020040;
        public static final int ic_show_fav=0x7f020041;
        public static final int ic_sort_alphabetically=0x7f020042;
        public static final int ic_sort_by_distance=0x7f020043;
        public static final int ic_spot_default=0x7f020044;
        public static final int ic_spot_selected=0x7f020045;
        public static final int ic_website=0x7f020046;
        public static final int icon=0x7f020047;
        public static final int image_category_placeholder=0x7f020048;
        public static final int image_detail_logo=0x7f020049;
        public static final int image_item_placeholder=0x7f02004a;
        public static final int image_logo=0x7f02004b;
        public static final int image_next=0x7f02004c;
        public static final int image_prev=0x7f02004d;
        public static final int image_sale_logo=0x7f02004e;
        public static final int product_ratingbar=0x7f02004f;
        public static final int product_ratingbar_empty=0x7f020050;
        public static final int product_ratingbar_filled=0x7f020051;
    }
    public static final class id {
        public static final int action_bar=0x7f0a0000;
        public static final int action_bar_action_1=0x7f0a0003;
        public static final int action_bar_action_2=0x7f0a0004;
        public static final int action_bar_action_more=0x7f0a0005;
        public static final int action_bar_actions=0x7f0a0002;
        public static final int action_bar_view_icon=0x7f0a0001;
        public static final int action_bar_view_image=0x7f0a0007;
        public static final int action_bar_view_title=0x7f0a0006;
        public static final int ad1=0x7f0a006f;
        public static final int add_button=0x7f0a005c;
        public static final int add_header=0x7f0a005b;
        public static final int add_to_cart_button=0x7f0a003f;
        public static final int add_to_list_button=0x7f0a005e;
        public static final int bonus_title=0x7f0a000a;
        public static final int category=0x7f0a000b;
        public static final int category_1=0x7f0a0010;
        public static final int category_2=0x7f0a0011;
        public static final int category_3=0x7f0a0012;
        public static final int category_4=0x7f0a0014;
        public static final int category_5=0x7f0a0015;
        public static final int category_6=0x7f0a0016;
        public static final int category_header=0x7f0a004d;
        public static final int category_image=0x7f0a000c;
        public static final int category_loader=0x7f0a0019;
        public static final int category_page=0x7f0a000e;
        public static final int category_pager=0x7f0a0017;
        public static final int category_row=0x7f0a001c;
        public static final int category_row1=0x7f0a000f;
        public static final int category_row2=0x7f0a0013;
        public static final int category_scroll_view=0x7f0a0042;
        public static final int category_title_text=0x7f0a000d;
        public static final int checked=0x7f0a0057;
        public static final int code=0x7f0a003b;
        public static final int code_title=0x7f0a003a;
        public static final int content=0x7f0a006c;
        public static final int content_menu=0x7f0a006d;
        public static final int delete_item=0x7f0a0093;
        public static final int description=0x7f0a003c;
        public static final int detail_action_list=0x7f0a007e;
        public static final int detail_header=0x7f0a0078;
        public static final int detail_img=0x7f0a0079;
        public static final int detail_name=0x7f0a007a;
        public static final int drawer=0x7f0a006a;
        public static final int edit_item=0x7f0a0061;
        public static final int empty=0x7f0a004c;
        public static final int enable_tns=0x7f0a0058;
        public static final int end=0x7f0a0076;
        public static final int feed_load=0x7f0a0020;
        public static final int feed_web=0x7f0a001f;
        public static final int filter_button=0x7f0a0070;
        public static final int group=0x7f0a0071;
        public static final int handle=0x7f0a006b;
        public static final int icon=0x7f0a0008;
        public static final int image=0x7f0a0021;
        public static final int images=0x7f0a0038;
        public static final int infoWebview=0x7f0a0022;
        public static final int inventory_button=0x7f0a0040;
        public static final int inventory_status=0x7f0a0045;
        public static final int inventory_table=0x7f0a0044;
        public static final int item=0x7f0a0056;
        public static final int item_info=0x7f0a0067;
        public static final int item_list=0x7f0a005f;
        public static final int item_title=0x7f0a005a;
        public static final int list=0x7f0a0066;
        public static final int list_header=0x7f0a0062;
        public static final int list_new=0x7f0a0063;
        public static final int list_next=0x7f0a0069;
        public static final int list_prev=0x7f0a0068;
        public static final int list_title=0x7f0a0064;
        public static final int list_title_edit=0x7f0a0065;
        public static final int listviewId=0x7f0a0055;
        public static final int loader=0x7f0a0023;
        public static final int main_fifth=0x7f0a002c;
        public static final int main_first=0x7f0a0026;
        public static final int main_fourth=0x7f0a002a;
        public static final int main_logo=0x7f0a0025;
        public static final int main_second=0x7f0a0027;
        public static final int main_sixth=0x7f0a002d;
        public static final int main_third=0x7f0a0029;
        public static final int mapview=0x7f0a002e;
        public static final int menu_barcode=0x7f0a0088;
        public static final int menu_edit_list_name=0x7f0a0097;
        public static final int menu_feedback=0x7f0a008e;
        public static final int menu_info=0x7f0a0089;
        public static final int menu_product_catalog=0x7f0a008b;
        public static final int menu_profiling=0x7f0a0091;
        public static final int menu_setting=0x7f0a008f;
        public static final int menu_shopping_list=0x7f0a008c;
        public static final int menu_shopping_list_clear_history=0x7f0a0096;
        public static final int menu_shopping_list_delete=0x7f0a0095;
        public static final int menu_shopping_list_share=0x7f0a0094;
        public static final int menu_special_offers=0x7f0a008a;
        public static final int menu_store_list=0x7f0a0090;
        public static final int menu_store_locator=0x7f0a008d;
        public static final int my_location=0x7f0a002f;
        public static final int my_location_address=0x7f0a0031;
        public static final int my_location_title=0x7f0a0030;
        public static final int navigate=0x7f0a0098;
        public static final int new_item=0x7f0a005d;
        public static final int ok_button=0x7f0a0060;
        public static final int opening_hours_spinner=0x7f0a007d;
        public static final int original_price=0x7f0a003e;
        public static final int pager=0x7f0a0018;
        public static final int panel1=0x7f0a0024;
        public static final int panel2=0x7f0a0028;
        public static final int panel3=0x7f0a002b;
        public static final int personal_address=0x7f0a0035;
        public static final int personal_name=0x7f0a0034;
        public static final int price=0x7f0a003d;
        public static final int pro_contents=0x7f0a0054;
        public static final int pro_icon=0x7f0a004e;
        public static final int pro_tabBtn1=0x7f0a0051;
        public static final int pro_tabBtn2=0x7f0a0052;
        public static final int pro_tabBtn3=0x7f0a0053;
        public static final int pro_tabs=0x7f0a0050;
        public static final int pro_title=0x7f0a004f;
        public static final int product_catalog=0x7f0a0041;
        public static final int product_image=0x7f0a0046;
        public static final int product_loader=0x7f0a004a;
        public static final int product_name=0x7f0a0047;
        public static final int product_price=0x7f0a0048;
        public static final int product_save=0x7f0a0049;
        public static final int product_search=0x7f0a004b;
        public static final int product_title=0x7f0a0037;
        public static final int products=0x7f0a0043;
        public static final int progress_bar=0x7f0a001a;
        public static final int rating_bar=0x7f0a0039;
        public static final int root=0x7f0a001d;
        public static final int sale_image=0x7f0a0036;
        public static final int search=0x7f0a0099;
        public static final int service_items=0x7f0a007c;
        public static final int services=0x7f0a007b;
        public static final int show_all_raido=0x7f0a0072;
        public static final int show_my_profiling=0x7f0a0073;
        public static final int sliding_menu=0x7f0a001e;
        public static final int sort_group=0x7f0a0074;
        public static final int special_offer_notice=0x7f0a006e;
        public static final int spot_view=0x7f0a001b;
        public static final int start=0x7f0a0075;
        public static final int store_city=0x7f0a0087;
        public static final int store_fragment=0x7f0a0077;
        public static final int store_name=0x7f0a0083;
        public static final int store_postal_code=0x7f0a0086;
        public static final int store_street_address_1=0x7f0a0084;
        public static final int store_street_address_2=0x7f0a0085;
        public static final int storelist_item_distance=0x7f0a0082;
        public static final int storelist_item_fav=0x7f0a0081;
        public static final int storelist_item_txt=0x7f0a0080;
        public static final int storelist_search=0x7f0a007f;
        public static final int text_tns=0x7f0a0059;
        public static final int time=0x7f0a0032;
        public static final int title=0x7f0a0009;
        public static final int view_item=0x7f0a0092;
        public static final int webview=0x7f0a0033;
    }
    public static final class layout {
        public static final int action_bar=0x7f030000;
        public static final int action_list_item=0x7f030001;
        public static final int bonus=0x7f030002;
        public static final int category_item=0x7f030003;
        public static final int category_page=0x7f030004;
        public static final int category_page_wxga=0x7f030005;
        public static final int category_pager=0x7f030006;
        public static final int category_scroller=0x7f030007;
        public static final int cover_main=0x7f030008;
        public static final int feedback=0x7f030009;
        public static final int fullscreen_image=0x7f03000a;
        public static final int info_view=0x7f03000b;
        public static final int loader=0x7f03000c;
        public static final int main=0x7f03000d;
        public static final int mapsview=0x7f03000e;
        public static final int my_location=0x7f03000f;
        public static final int opening_hours_item=0x7f030010;
        public static final int opening_hours_title=0x7f030011;
        public static final int page_internal_webview=0x7f030012;
        public static final int personal=0x7f030013;
        public static final int product=0x7f030014;
        public static final int product_catalog=0x7f030015;
        public static final int product_inventory=0x7f030016;
        public static final int product_list_item=0x7f030017;
        public static final int product_loader=0x7f030018;
        public static final int product_search=0x7f030019;
        public static final int product_search_item=0x7f03001a;
        public static final int profile=0x7f03001b;
        public static final int profiling=0x7f03001c;
        public static final int profiling_child=0x7f03001d;
        public static final int settings=0x7f03001e;
        public static final int shopping_add_item=0x7f03001f;
        public static final int shopping_add_items=0x7f030020;
        public static final int shopping_edit_item=0x7f030021;
        public static final int shopping_list=0x7f030022;
        public static final int shopping_list_item=0x7f030023;
        public static final int shopping_list_pager=0x7f030024;
        public static final int sliding_menu=0x7f030025;
        public static final int special_offers=0x7f030026;
        public static final int special_offers_filter=0x7f030027;
        public static final int store=0x7f030028;
        public static final int store_fragment=0x7f030029;
        public static final int store_list=0x7f03002a;
        public static final int store_list_item=0x7f03002b;
        public static final int store_pager=0x7f03002c;
        public static final int store_popup=0x7f03002d;
    }
    public static final class menu {
        public static final int default_menu=0x7f090000;
        public static final int main_menu=0x7f090001;
        public static final int shopping_list_context_menu=0x7f090002;
        public static final int shopping_list_menu=0x7f090003;
        public static final int store_list_context_menu=0x7f090004;
        public static final int store_list_menu=0x7f090005;
    }
    public static final class string {
        public static final int Friday=0x7f060046;
        public static final int Monday=0x7f060042;
        public static final int Saturday=0x7f060047;
        public static final int Sunday=0x7f060048;
        public static final int Thursday=0x7f060045;
        public static final int Tuesday=0x7f060043;
        public static final int Wednesday=0x7f060044;
        public static final int add=0x7f060053;
        public static final int add_button=0x7f060032;
        public static final int add_items_button=0x7f060031;
        public static final int add_items_to_list=0x7f060030;
        public static final int all_stores=0x7f060036;
        public static final int allow_push_notification=0x7f060068;
        public static final int allow_push_notification_notice=0x7f060069;
        public static final int app_name=0x7f060015;
        public static final int bonus=0x7f06002d;
        public static final int cfg_ad_app_id=0x7f060006;
        public static final int cfg_ad_server=0x7f060005;
        public static final int cfg_base_url_pr=0x7f060003;
        public static final int cfg_base_url_qa=0x7f060004;
        public static final int cfg_cid=0x7f060002;
        public static final int cfg_data_validity_period=0x7f060014;
        public static final int cfg_feedback_email=0x7f06000a;
        public static final int cfg_feedback_email_sub=0x7f06000b;
        public static final int cfg_feedback_method=0x7f060007;
        public static final int cfg_feedback_url_pr=0x7f060008;
        public static final int cfg_feedback_url_qa=0x7f060009;
        public static final int cfg_main_logo_url=0x7f06000c;
        public static final int cfg_map_default_latitude=0x7f060012;
        public static final int cfg_map_default_longitude=0x7f060013;
        public static final int cfg_map_marker_maximum_height=0x7f060011;
        public static final int cfg_map_store_popup_offset=0x7f060010;
        public static final int cfg_map_zoom_level_all=0x7f06000e;
        public static final int cfg_map_zoom_level_one=0x7f06000f;
        public static final int cfg_maps_key=0x7f06000d;
        public static final int cfg_password=0x7f060001;
        public static final int cfg_username=0x7f060000;
        public static final int closed=0x7f060041;
        public static final int closing_soon=0x7f060061;
        public static final int customer_profile=0x7f06002b;
        public static final int default_name=0x7f060034;
        public static final int email=0x7f06004a;
        public static final int email_client=0x7f06004c;
        public static final int error_occurred=0x7f060052;
        public static final int favorite_stores=0x7f060037;
        public static final int feedback=0x7f06001b;
        public static final int feedback_select=0x7f060049;
        public static final int filter=0x7f06005f;
        public static final int install_barcode_scanner=0x7f06006b;
        public static final int install_google_map=0x7f06006e;
        public static final int latest_on_top=0x7f060060;
        public static final int loading=0x7f06004d;
        public static final int local_data=0x7f060050;
        public static final int menu=0x7f06001f;
        public static final int menu_barcode=0x7f060021;
        public static final int menu_clear_history=0x7f060024;
        public static final int menu_create_shopping_list=0x7f060023;
        public static final int menu_delete_item=0x7f060026;
        public static final int menu_delete_shopping_list=0x7f060022;
        public static final int menu_edit_item=0x7f060027;
        public static final int menu_edit_list_name=0x7f06002a;
        public static final int menu_info=0x7f060020;
        public static final int menu_navigate=0x7f060029;
        public static final int menu_setting=0x7f06001d;
        public static final int menu_share_shopping_list=0x7f060025;
        public static final int menu_view_item=0x7f060028;
        public static final int my_location=0x7f06003f;
        public static final int new_item=0x7f06002f;
        public static final int no=0x7f060055;
        public static final int no_connection=0x7f060051;
        public static final int no_favourites=0x7f06003e;
        public static final int no_items_available=0x7f06003d;
        public static final int no_location=0x7f06004f;
        public static final int no_preffered_available=0x7f060065;
        public static final int no_server=0x7f06004e;
        public static final int not_available=0x7f060064;
        public static final int ok=0x7f060056;
        public static final int open_hours=0x7f060040;
        public static final int others=0x7f060067;
        public static final int personal=0x7f06002c;
        public static final int product_add_to_cart_button=0x7f06005a;
        public static final int product_catalog=0x7f06001c;
        public static final int product_catalog_root=0x7f060057;
        public static final int product_code_title=0x7f060058;
        public static final int product_inventory=0x7f06005b;
        public static final int product_inventory_button=0x7f060059;
        public static final int product_not_found=0x7f06005e;
        public static final int product_save=0x7f06005d;
        public static final int product_search_empty=0x7f06005c;
        public static final int profile=0x7f06001a;
        public static final int profiling=0x7f06001e;
        public static final int requires_barcode_scanner=0x7f06006a;
        public static final int requires_google_map=0x7f06006d;
        public static final int scan_other_products=0x7f06006c;
        public static final int search=0x7f06003b;
        public static final int search_hint=0x7f06003a;
        public static final int send_email_with=0x7f06003c;
        public static final int settings=0x7f06002e;
        public static final int share_with=0x7f060033;
        public static final int shopping_list=0x7f060018;
        public static final int show_all=0x7f060038;
        public static final int show_all_offers=0x7f060063;
        public static final int show_favorites=0x7f060039;
        public static final int show_my_profiling=0x7f060066;
        public static final int sort_order=0x7f060062;
        public static final int special_offers=0x7f060019;
        public static final int store_list=0x7f060017;
        public static final int store_locator=0x7f060016;
        public static final int tap_to_add_items=0x7f060035;
        public static final int try_other_products=0x7f06006f;
        public static final int webview=0x7f06004b;
        public static final int yes=0x7f060054;
    }
    public static final class style {
        public static final int Gigamart_Button=0x7f080005;
        public static final int Gigamart_Splash_Theme=0x7f080003;
        public static final int Gigamart_Theme=0x7f080002;
        public static final int Retail_Theme_Dialog=0x7f080004;
        public static final int base=0x7f080001;
        public static final int productRatingBar=0x7f080000;
    }
    public static final class styleable {
        /** Attributes that can be used with an AdView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #com_norlelor_asset_advertising_AdView_adviewId com.norlelor.asset.advertising:adviewId}</code></td><td></td></tr>
           <tr><td><code>{@link #com_norlelor_asset_advertising_AdView_bannerLableColor com.norlelor.asset.advertising:bannerLableColor}</code></td><td></td></tr>
           <tr><td><code>{@link #com_norlelor_asset_advertising_AdView_bannerRatio com.norlelor.asset.advertising:bannerRatio}</code></td><td></td></tr>
           <tr><td><code>{@link #com_norlelor_asset_advertising_AdView_group com.norlelor.asset.advertising:group}</code></td><td></td></tr>
           <tr><td><code>{@link #com_norlelor_asset_advertising_AdView_isHtml com.norlelor.asset.advertising:isHtml}</code></td><td></td></tr>
           <tr><td><code>{@link #com_norlelor_asset_advertising_AdView_progressIndicator com.norlelor.asset.advertising:progressIndicator}</code></td><td></td></tr>
           <tr><td><code>{@link #com_norlelor_asset_advertising_AdView_viewMode com.norlelor.asset.advertising:viewMode}</code></td><td></td></tr>
           </table>
           @see #com_norlelor_asset_advertising_AdView_adviewId
           @see #com_norlelor_asset_advertising_AdView_bannerLableColor
           @see #com_norlelor_asset_advertising_AdView_bannerRatio
           @see #com_norlelor_asset_advertising_AdView_group
           @see #com_norlelor_asset_advertising_AdView_isHtml
           @see #com_norlelor_asset_advertising_AdView_progressIndicator
           @see #com_norlelor_asset_advertising_AdView_viewMode
         */
        public static final int[] com_norlelor_asset_advertising_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.advertising.R.attr#adviewId}
          attribute's value can be found in the {@link #com_norlelor_asset_advertising_AdView} array.
          @attr name com.norlelor.asset.advertising:adviewId
        */
        public static final int com_norlelor_asset_advertising_AdView_adviewId = 0;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.advertising.R.attr#bannerLableColor}
          attribute's value can be found in the {@link #com_norlelor_asset_advertising_AdView} array.
          @attr name com.norlelor.asset.advertising:bannerLableColor
        */
        public static final int com_norlelor_asset_advertising_AdView_bannerLableColor = 2;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.advertising.R.attr#bannerRatio}
          attribute's value can be found in the {@link #com_norlelor_asset_advertising_AdView} array.
          @attr name com.norlelor.asset.advertising:bannerRatio
        */
        public static final int com_norlelor_asset_advertising_AdView_bannerRatio = 1;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.advertising.R.attr#viewMode}
          attribute's value can be found in the {@link #com_norlelor_asset_advertising_AdView} array.
          @attr name com.norlelor.asset.advertising:viewMode
        */
        public static final int com_norlelor_asset_advertising_AdView_viewMode = 3;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.advertising.R.attr#isHtml}
          attribute's value can be found in the {@link #com_norlelor_asset_advertising_AdView} array.
          @attr name com.norlelor.asset.advertising:isHtml
        */
        public static final int com_norlelor_asset_advertising_AdView_isHtml = 4;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.advertising.R.attr#progressIndicator}
          attribute's value can be found in the {@link #com_norlelor_asset_advertising_AdView} array.
          @attr name com.norlelor.asset.advertising:progressIndicator
        */
        public static final int com_norlelor_asset_advertising_AdView_progressIndicator = 5;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.advertising.R.attr#group}
          attribute's value can be found in the {@link #com_norlelor_asset_advertising_AdView} array.
          @attr name com.norlelor.asset.advertising:group
        */
        public static final int com_norlelor_asset_advertising_AdView_group = 6;
        /** Attributes that can be used with a RotatableImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #com_norlelor_retailclient_RotatableImageView_pivotX com.norlelor.retailclient:pivotX}</code></td><td></td></tr>
           <tr><td><code>{@link #com_norlelor_retailclient_RotatableImageView_pivotY com.norlelor.retailclient:pivotY}</code></td><td></td></tr>
           <tr><td><code>{@link #com_norlelor_retailclient_RotatableImageView_rotation com.norlelor.retailclient:rotation}</code></td><td></td></tr>
           </table>
           @see #com_norlelor_retailclient_RotatableImageView_pivotX
           @see #com_norlelor_retailclient_RotatableImageView_pivotY
           @see #com_norlelor_retailclient_RotatableImageView_rotation
         */
        public static final int[] com_norlelor_retailclient_RotatableImageView = {
            0x7f010007, 0x7f010008, 0x7f010009
        };
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#pivotX}
          attribute's value can be found in the {@link #com_norlelor_retailclient_RotatableImageView} array.
          @attr name com.norlelor.asset.retailapp:pivotX
        */
        public static final int com_norlelor_retailclient_RotatableImageView_pivotX = 1;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#pivotY}
          attribute's value can be found in the {@link #com_norlelor_retailclient_RotatableImageView} array.
          @attr name com.norlelor.asset.retailapp:pivotY
        */
        public static final int com_norlelor_retailclient_RotatableImageView_pivotY = 2;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#rotation}
          attribute's value can be found in the {@link #com_norlelor_retailclient_RotatableImageView} array.
          @attr name com.norlelor.asset.retailapp:rotation
        */
        public static final int com_norlelor_retailclient_RotatableImageView_rotation = 0;
        /** Attributes that can be used with a SlidingMenu.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #SlidingMenu_menuCloseDelay com.norlelor.asset.retailapp:menuCloseDelay}</code></td><td></td></tr>
           <tr><td><code>{@link #SlidingMenu_menuContentBackground com.norlelor.asset.retailapp:menuContentBackground}</code></td><td></td></tr>
           <tr><td><code>{@link #SlidingMenu_menuHandleBackground com.norlelor.asset.retailapp:menuHandleBackground}</code></td><td></td></tr>
           <tr><td><code>{@link #SlidingMenu_menuHandleText com.norlelor.asset.retailapp:menuHandleText}</code></td><td></td></tr>
           <tr><td><code>{@link #SlidingMenu_menuHandleTextColor com.norlelor.asset.retailapp:menuHandleTextColor}</code></td><td></td></tr>
           <tr><td><code>{@link #SlidingMenu_menuHandleTextSize com.norlelor.asset.retailapp:menuHandleTextSize}</code></td><td></td></tr>
           <tr><td><code>{@link #SlidingMenu_menuItemBackground com.norlelor.asset.retailapp:menuItemBackground}</code></td><td></td></tr>
           <tr><td><code>{@link #SlidingMenu_menuItemTextColor com.norlelor.asset.retailapp:menuItemTextColor}</code></td><td></td></tr>
           <tr><td><code>{@link #SlidingMenu_menuItemTextSize com.norlelor.asset.retailapp:menuItemTextSize}</code></td><td></td></tr>
           </table>
           @see #SlidingMenu_menuCloseDelay
           @see #SlidingMenu_menuContentBackground
           @see #SlidingMenu_menuHandleBackground
           @see #SlidingMenu_menuHandleText
           @see #SlidingMenu_menuHandleTextColor
           @see #SlidingMenu_menuHandleTextSize
           @see #SlidingMenu_menuItemBackground
           @see #SlidingMenu_menuItemTextColor
           @see #SlidingMenu_menuItemTextSize
         */
        public static final int[] SlidingMenu = {
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
            0x7f010012
        };
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#menuCloseDelay}
          attribute's value can be found in the {@link #SlidingMenu} array.
          @attr name com.norlelor.asset.retailapp:menuCloseDelay
        */
        public static final int SlidingMenu_menuCloseDelay = 5;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#menuContentBackground}
          attribute's value can be found in the {@link #SlidingMenu} array.
          @attr name com.norlelor.asset.retailapp:menuContentBackground
        */
        public static final int SlidingMenu_menuContentBackground = 4;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#menuHandleBackground}
          attribute's value can be found in the {@link #SlidingMenu} array.
          @attr name com.norlelor.asset.retailapp:menuHandleBackground
        */
        public static final int SlidingMenu_menuHandleBackground = 3;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#menuHandleText}
          attribute's value can be found in the {@link #SlidingMenu} array.
          @attr name com.norlelor.asset.retailapp:menuHandleText
        */
        public static final int SlidingMenu_menuHandleText = 0;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#menuHandleTextColor}
          attribute's value can be found in the {@link #SlidingMenu} array.
          @attr name com.norlelor.asset.retailapp:menuHandleTextColor
        */
        public static final int SlidingMenu_menuHandleTextColor = 1;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#menuHandleTextSize}
          attribute's value can be found in the {@link #SlidingMenu} array.
          @attr name com.norlelor.asset.retailapp:menuHandleTextSize
        */
        public static final int SlidingMenu_menuHandleTextSize = 2;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#menuItemBackground}
          attribute's value can be found in the {@link #SlidingMenu} array.
          @attr name com.norlelor.asset.retailapp:menuItemBackground
        */
        public static final int SlidingMenu_menuItemBackground = 8;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#menuItemTextColor}
          attribute's value can be found in the {@link #SlidingMenu} array.
          @attr name com.norlelor.asset.retailapp:menuItemTextColor
        */
        public static final int SlidingMenu_menuItemTextColor = 6;
        /**
          <p>This symbol is the offset where the {@link com.norlelor.asset.retailapp.R.attr#menuItemTextSize}
          attribute's value can be found in the {@link #SlidingMenu} array.
          @attr name com.norlelor.asset.retailapp:menuItemTextSize
        */
        public static final int SlidingMenu_menuItemTextSize = 7;
    };
    public static final class xml {
        public static final int searchable=0x7f040000;
    };
}
