/*
 * An immutable description of one file version on a reader. It is built from a FILE_VersionInfo
 * struct whose byte arrays are decoded as UTF-8, or from a 64-character string with fixed columns.
 * Both factories return null rather than throwing when the input is null, and the string factory
 * also returns null when the length is wrong. Fields a source does not supply hold
 * UNSPECIFIED_VALUE, so no field is ever null. namePortionMatches pairs the same file across the
 * two sources, and isNewerThan then orders two matched entries by version and then version flag.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.uns.FILE_VersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public final class FileVersionInfo implements Serializable {
    private static final String LOG_TAG = FileVersionInfo.class.getSimpleName();

    public static final String UNSPECIFIED_VALUE = "";

    public final String platform;
    public final String subPlatform;
    public final String fileType;
    public final String fileLevel;
    public final String year;
    public final String month;
    public final String day;
    public final String version;
    public final String verFlag;
    public final String maintainerId;
    public final String dependVer;
    public final String fileSN;
    public final String customerId;
    // only found in the reader version file
    public final String compatibilityMatrix;

    /**
     * A null struct gives null instead of a NullPointerException inside the constructor.
     */
    public static FileVersionInfo newInstance(FILE_VersionInfo fileVersionInfo) {
        return fileVersionInfo == null ? null : new FileVersionInfo(fileVersionInfo);
    }

    /**
     * Each struct field goes through decodeUtf8, which returns a string or "" and never null.
     * compatibilityMatrix is left empty.
     */
    private FileVersionInfo(FILE_VersionInfo fileVersionInfo) {
        this.platform = decodeUtf8(fileVersionInfo.ucPlatform);
        this.subPlatform = decodeUtf8(fileVersionInfo.ucSubPlatform);
        this.fileType = decodeUtf8(fileVersionInfo.ucFileType);
        this.fileLevel = decodeUtf8(fileVersionInfo.ucFileLevel);
        this.year = decodeUtf8(fileVersionInfo.Year);
        this.month = decodeUtf8(fileVersionInfo.Month);
        this.day = decodeUtf8(fileVersionInfo.Day);
        this.version = decodeUtf8(fileVersionInfo.ucVersion);
        this.verFlag = decodeUtf8(fileVersionInfo.ucVerFlag);
        this.maintainerId = decodeUtf8(fileVersionInfo.ucMaintainerID);
        this.dependVer = decodeUtf8(fileVersionInfo.ucDependVer);
        this.fileSN = decodeUtf8(fileVersionInfo.ucFileSN);
        // The struct carries no customer ID.
        this.customerId = UNSPECIFIED_VALUE;
        this.compatibilityMatrix = UNSPECIFIED_VALUE;
    }

    /**
     * Only strings of exactly 64 characters are parsed; anything else, including null, returns
     * null.
     */
    public static FileVersionInfo newInstance(String infoFromReadVersion) {
        return isValidInfoString(infoFromReadVersion) ? new FileVersionInfo(infoFromReadVersion) : null;
    }

    private FileVersionInfo(String infoFromReadVersion) {
        LogUtils.write("READERVERSIONINFO", infoFromReadVersion);
        // Fixed columns, with the end index exclusive. Platform is at 0 to 4, sub-platform at 6 to
        // 9, file type at 11 to 15, customer ID at 16 to 19 with no gap before it, level at 21 and
        // serial at 23 to 25. Characters 5, 10, 20 and 22 are skipped.
        this.platform = infoFromReadVersion.substring(0, 5);
        this.subPlatform = infoFromReadVersion.substring(6, 10);
        this.fileType = infoFromReadVersion.substring(11, 16);
        this.customerId = infoFromReadVersion.substring(16, 20);
        this.fileLevel = infoFromReadVersion.substring(21, 22);
        this.fileSN = infoFromReadVersion.substring(23, 26);

        // The level character decides where the version fields sit. F and B have version at 32 to
        // 35, matrix at 37 to 40 and flag at 42 to 43. P has version at 32 to 35 and flag at 37 to
        // 38, with no matrix. D and any other level leave all of these empty. Date, maintainer and
        // dependVer are never taken from the string.
        switch (fileLevel) {
            case "F":
            case "B":
                this.version = infoFromReadVersion.substring(32, 36);
                this.compatibilityMatrix = infoFromReadVersion.substring(37, 41);
                this.verFlag = infoFromReadVersion.substring(42, 44);
                this.year = UNSPECIFIED_VALUE;
                this.month = UNSPECIFIED_VALUE;
                this.day = UNSPECIFIED_VALUE;
                this.maintainerId = UNSPECIFIED_VALUE;
                this.dependVer = UNSPECIFIED_VALUE;
                break;
            case "P":
                this.version = infoFromReadVersion.substring(32, 36);
                this.verFlag = infoFromReadVersion.substring(37, 39);
                this.compatibilityMatrix = UNSPECIFIED_VALUE;
                this.year = UNSPECIFIED_VALUE;
                this.month = UNSPECIFIED_VALUE;
                this.day = UNSPECIFIED_VALUE;
                this.maintainerId = UNSPECIFIED_VALUE;
                this.dependVer = UNSPECIFIED_VALUE;
                break;
            case "D":
                this.version = UNSPECIFIED_VALUE;
                this.verFlag = UNSPECIFIED_VALUE;
                this.compatibilityMatrix = UNSPECIFIED_VALUE;
                this.year = UNSPECIFIED_VALUE;
                this.month = UNSPECIFIED_VALUE;
                this.day = UNSPECIFIED_VALUE;
                this.maintainerId = UNSPECIFIED_VALUE;
                this.dependVer = UNSPECIFIED_VALUE;
                break;
            default:
                this.version = UNSPECIFIED_VALUE;
                this.verFlag = UNSPECIFIED_VALUE;
                this.compatibilityMatrix = UNSPECIFIED_VALUE;
                this.year = UNSPECIFIED_VALUE;
                this.month = UNSPECIFIED_VALUE;
                this.day = UNSPECIFIED_VALUE;
                this.maintainerId = UNSPECIFIED_VALUE;
                this.dependVer = UNSPECIFIED_VALUE;
                break;
        }
    }

    /**
     * Ignores version and flag, so different revisions of the same file match, and the customer
     * ID, which a package's struct lacks, so a package's file matches the reader's.
     */
    public boolean namePortionMatches(FileVersionInfo other) {
        // Calls equals on the other object's fields, which both constructors make non-null. A null
        // other returns false.
        return other != null
                && other.platform.equals(platform)
                && other.subPlatform.equals(subPlatform)
                && other.fileType.equals(fileType)
                && other.fileLevel.equals(fileLevel)
                && other.fileSN.equals(fileSN);
    }

    /**
     * Plain lexical String comparison, so it matches numeric order only when the widths are equal.
     * For example, "0100" is newer than "0099", but "100" is not newer than "99". The flag is
     * compared only when the versions are equal: "0102"/"02" is newer than "0102"/"01". A null
     * other throws NullPointerException.
     */
    public boolean isNewerThan(FileVersionInfo other) {
        int comparison = version.compareTo(other.version);
        if (comparison > 0) {
            return true;
        }
        if (comparison == 0 && verFlag.compareTo(other.verFlag) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\n           platform: ").append(platform)
                .append("\n        subplatform: ").append(subPlatform)
                .append("\n           fileType: ").append(fileType)
                .append("\n          fileLevel: ").append(fileLevel)
                .append("\n               year: ").append(year)
                .append("\n              month: ").append(month)
                .append("\n                day: ").append(day)
                .append("\n            version: ").append(version)
                .append("\n            verFlag: ").append(verFlag)
                .append("\n       maintainerId: ").append(maintainerId)
                .append("\n          dependVer: ").append(dependVer)
                .append("\n             fileSN: ").append(fileSN)
                .append("\n         customerId: ").append(customerId)
                .append("\ncompatibilityMatrix: ").append(compatibilityMatrix)
                .append("\n")
                .toString();
    }

    private static boolean isValidInfoString(String infoFromReadVersion) {
        // the ReadVersion string should be 64 characters long
        return infoFromReadVersion != null && infoFromReadVersion.length() == 64;
    }

    /**
     * The whole array is decoded with no trimming, so any padding bytes stay in the string. If the
     * encoding throws, the error is logged and "" is returned.
     */
    private String decodeUtf8(byte[] bytes){
        String decoded = "";
        try {
            decoded = new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e){
            LogUtils.write(LOG_TAG, e);
        }
        return decoded;
    }
}
