package com.syvevan.dms;

@SuppressWarnings("all")
public final class R {
	public static final class animator {
		public static final int rotator=0x7f040000;
	}
	public static final class array {
		public static final int media_arrays=0x7f070000;
	}
	public static final class attr {
	}
	public static final class drawable {
		public static final int back=0x7f020000;
		public static final int delete=0x7f020001;
		public static final int ic_tfolder=0x7f020002;
		public static final int logo=0x7f020003;
		public static final int setting=0x7f020004;
		public static final int sync=0x7f020005;
	}
	public static final class id {
		public static final int BackBtn=0x7f090024;
		public static final int ButtonRow=0x7f09000e;
		public static final int DeleteBtn=0x7f090006;
		public static final int ES_GalleryRow=0x7f09001c;
		public static final int ES_Label=0x7f090019;
		public static final int ES_MediaGridView=0x7f09001d;
		public static final int ES_SelectAll=0x7f09001a;
		public static final int ES_SelectAll_Label=0x7f09001b;
		public static final int ExternalStorageRow=0x7f090018;
		public static final int FolderRow=0x7f09002b;
		public static final int FrameLayout=0x7f09002d;
		public static final int GalleryRow=0x7f09000c;
		public static final int IS_GalleryRow=0x7f090016;
		public static final int IS_Label=0x7f090013;
		public static final int IS_MediaGridView=0x7f090017;
		public static final int IS_SelectAll=0x7f090014;
		public static final int IS_SelectAll_Label=0x7f090015;
		public static final int ImageView01=0x7f090001;
		public static final int InternalStorageRow=0x7f090012;
		public static final int LanguageTable=0x7f090032;
		public static final int LinearLayout=0x7f09001f;
		public static final int MainTable=0x7f090030;
		public static final int MediaGridView=0x7f09000d;
		public static final int MediaTypeRow=0x7f090007;
		public static final int PageRow=0x7f090009;
		public static final int SettingBtn=0x7f090011;
		public static final int SettingChkOne=0x7f090027;
		public static final int SettingChkTwo=0x7f09002a;
		public static final int SettingRowOne=0x7f090025;
		public static final int SettingRowTwo=0x7f090028;
		public static final int SettingTextOne=0x7f090026;
		public static final int SettingTextTwo=0x7f090029;
		public static final int SubTitleRow=0x7f090004;
		public static final int TableLayout=0x7f090002;
		public static final int Title=0x7f090005;
		public static final int TitleRow=0x7f090003;
		public static final int backupBtn=0x7f09001e;
		public static final int cancel=0x7f09003d;
		public static final int closeBtn=0x7f090010;
		public static final int custompref=0x7f09003a;
		public static final int duration=0x7f09002f;
		public static final int fileName=0x7f09002e;
		public static final int folderName=0x7f090021;
		public static final int install=0x7f090044;
		public static final int itemCheckBox=0x7f090023;
		public static final int language=0x7f090040;
		public static final int linearLayout=0x7f090039;
		public static final int mainLayout=0x7f090034;
		public static final int mediaType=0x7f090008;
		public static final int mypreference_widget=0x7f09003b;
		public static final int nextPageBtn=0x7f09000b;
		public static final int ok=0x7f09003c;
		public static final int online=0x7f090045;
		public static final int prevPageBtn=0x7f09000a;
		public static final int quit=0x7f090046;
		public static final int reload=0x7f09003f;
		public static final int rootLayout=0x7f090033;
		public static final int scrollView1=0x7f090031;
		public static final int select=0x7f09003e;
		public static final int settings=0x7f090043;
		public static final int shareApps=0x7f090041;
		public static final int surface=0x7f090000;
		public static final int syncBar=0x7f090036;
		public static final int syncIcon=0x7f090037;
		public static final int syncText=0x7f090038;
		public static final int tableRow1=0x7f09002c;
		public static final int thumbImage=0x7f090020;
		public static final int totalImage=0x7f090022;
		public static final int update=0x7f090042;
		public static final int uploadBtn=0x7f09000f;
		public static final int webview=0x7f090035;
	}
	public static final class layout {
		public static final int camera=0x7f030000;
		public static final int gallery=0x7f030001;
		public static final int gallerybackup=0x7f030002;
		public static final int gallerybackupitem=0x7f030003;
		public static final int gallerybackupsetting=0x7f030004;
		public static final int gallerybyfolder=0x7f030005;
		public static final int galleryitem=0x7f030006;
		public static final int language_setting_border=0x7f030007;
		public static final int languagesetting=0x7f030008;
		public static final int main=0x7f030009;
		public static final int my_preference=0x7f03000a;
		public static final int setting_border=0x7f03000b;
	}
	public static final class menu {
		public static final int context_menu=0x7f080000;
		public static final int menu=0x7f080001;
	}
	public static final class string {
		public static final int app_name=0x7f060001;
		public static final int backup=0x7f060017;
		public static final int backupAfterLogon=0x7f060019;
		public static final int backupFinish=0x7f06001b;
		public static final int backupOnWiFiOnly=0x7f06001a;
		public static final int backupSetting=0x7f060018;
		public static final int close=0x7f060012;
		public static final int confirmDeleteMsg=0x7f06000e;
		public static final int confirmation=0x7f06000b;
		public static final int download_to=0x7f060007;
		public static final int downloading=0x7f060005;
		public static final int externalStorage=0x7f060015;
		public static final int info=0x7f06000c;
		public static final int initializing=0x7f060002;
		public static final int internalStorage=0x7f060014;
		public static final int language=0x7f060000;
		public static final int mediaGallery=0x7f06000d;
		public static final int nextPage=0x7f060010;
		public static final int no_viewer_found=0x7f060006;
		public static final int photoGallery=0x7f060013;
		public static final int prevPage=0x7f06000f;
		public static final int processing=0x7f060003;
		public static final int quit=0x7f06001c;
		public static final int selectAll=0x7f060016;
		public static final int share_tfolder=0x7f060008;
		public static final int share_tfolder_using=0x7f060009;
		public static final int share_using=0x7f06000a;
		public static final int upload=0x7f060011;
		public static final int uploading=0x7f060004;
	}
	public static final class xml {
		public static final int preferences=0x7f050000;
	}
}
