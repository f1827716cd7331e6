package com.pellezo.timezonefixer;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int btnBackup=0x7f060008;
        public static final int btnStart=0x7f060007;
        public static final int layCryMessage=0x7f060000;
        public static final int lbCanBeUpdated=0x7f060005;
        public static final int menuitemBackup=0x7f06000a;
        public static final int menuitemBackupIcu=0x7f06000d;
        public static final int menuitemExtract=0x7f06000b;
        public static final int menuitemUpdateBackup=0x7f06000c;
        public static final int menuitemUpdateIcu=0x7f06000e;
        public static final int tb1=0x7f060002;
        public static final int tbAuthor=0x7f060003;
        public static final int tbCryMessage=0x7f060001;
        public static final int tbCurrentTimezone=0x7f060006;
        public static final int tbError=0x7f060009;
        public static final int tbStatus=0x7f060004;
    }
    public static final class layout {
        public static final int cry=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class menu {
        public static final int mainmenu=0x7f050000;
    }
    public static final class string {
        public static final int alertAndroid43=0x7f040022;
        public static final int alertBackupFailed=0x7f040011;
        public static final int alertBackupSuccess=0x7f04000f;
        public static final int alertCannotReboot=0x7f04001f;
        public static final int alertCry=0x7f040017;
        public static final int alertExtractSuccess=0x7f040010;
        public static final int alertInstalledApp=0x7f04000b;
        public static final int alertNoRights=0x7f04000e;
        public static final int alertNoRightsHTC=0x7f040021;
        public static final int alertNoSDCard=0x7f040019;
        public static final int alertRootRequired=0x7f04001e;
        public static final int app_name=0x7f040000;
        public static final int app_name_inst=0x7f040001;
        public static final int authorName=0x7f040002;
        public static final int close=0x7f04001d;
        public static final int latestText=0x7f040005;
        public static final int lbLogFile=0x7f040018;
        public static final int mlLbBackupFiles=0x7f040012;
        public static final int mlLbBackupIcuFiles=0x7f040015;
        public static final int mlLbCurrentState=0x7f040008;
        public static final int mlLbCurrentTimezone=0x7f040009;
        public static final int mlLbEmptyFiles=0x7f04000d;
        public static final int mlLbExtractFiles=0x7f040013;
        public static final int mlLbInfo=0x7f04000c;
        public static final int mlLbInstall=0x7f040004;
        public static final int mlLbPackageState=0x7f04000a;
        public static final int mlLbUpdateFromBackupFiles=0x7f040014;
        public static final int mlLbUpdateFromBackupIcuFiles=0x7f040016;
        public static final int no=0x7f04001b;
        public static final int notfoundText=0x7f040007;
        public static final int ok=0x7f04001c;
        public static final int pbWait=0x7f040020;
        public static final int unknownText=0x7f040006;
        public static final int versionName=0x7f040003;
        public static final int yes=0x7f04001a;
    }
}
