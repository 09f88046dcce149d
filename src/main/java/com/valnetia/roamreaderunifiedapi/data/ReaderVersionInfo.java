/*
 * A snapshot of what a reader reports about its versions. Builder fills a private instance from
 * raw strings: boot, control, user and parameter entries are parsed into FileVersionInfo, while
 * key, PED, font, serial and Bluetooth values stay as strings. The setters are private, so only
 * Builder and the copying constructor assign fields. getFileVersionInfoFor looks up the reader's
 * entry for a given file by its name portion, and toString lists every non-null value.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReaderVersionInfo implements Serializable {
    private String hardwareType;
    private FileVersionInfo bootFileVersion;
    private FileVersionInfo controlFileVersion;
    /**
     * These lists can hold null entries for input strings that were not 64 characters long. They
     * stay null if Builder never sets them.
     */
    private List<FileVersionInfo> userFileVersions;
    private List<FileVersionInfo> parameterFileVersions;
    private String keyVersion;
    private String pedVersion;
    private String fontFileVersion;
    private String productSerialNumber;
    private String bluetoothMacAddress;

    /**
     * Search order is boot, control, user list, then parameter list, returning the first
     * name-portion match or null. A null boot or control entry, or a null list element, just fails
     * to match. Both lists must have been set, because looping over a null list throws
     * NullPointerException. needle must not be null.
     */
    public FileVersionInfo getFileVersionInfoFor(FileVersionInfo needle) {
        if (needle.namePortionMatches(bootFileVersion)) {
            return bootFileVersion;
        }
        if (needle.namePortionMatches(controlFileVersion)) {
            return controlFileVersion;
        }
        for (FileVersionInfo userVersion : userFileVersions) {
            if (needle.namePortionMatches(userVersion)) {
                return userVersion;
            }
        }
        for (FileVersionInfo parameterVersion : parameterFileVersions) {
            if (needle.namePortionMatches(parameterVersion)) {
                return parameterVersion;
            }
        }
        return null;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public FileVersionInfo getBootFileVersion() {
        return bootFileVersion;
    }

    public FileVersionInfo getControlFileVersion() {
        return controlFileVersion;
    }

    public List<FileVersionInfo> getUserFileVersions() {
        return userFileVersions;
    }

    public List<FileVersionInfo> getParameterFileVersions() {
        return parameterFileVersions;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public String getPedVersion() {
        return pedVersion;
    }

    public String getFontFileVersion() {
        return fontFileVersion;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    private void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    private void setBootFileVersion(FileVersionInfo bootFileVersion) {
        this.bootFileVersion = bootFileVersion;
    }

    private void setControlFileVersion(FileVersionInfo controlFileVersion) {
        this.controlFileVersion = controlFileVersion;
    }

    private void setUserFileVersions(List<FileVersionInfo> usersFileVersions) {
        this.userFileVersions = usersFileVersions;
    }

    private void setParameterFileVersions(List<FileVersionInfo> parameterFileVersions) {
        this.parameterFileVersions = parameterFileVersions;
    }

    private void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    private void setPedVersion(String pedVersion) {
        this.pedVersion = pedVersion;
    }

    private void setFontFileVersion(String fontFileVersion) {
        this.fontFileVersion = fontFileVersion;
    }

    private void setProductSerialNumber(String productSerialNumber) {
        this.productSerialNumber = productSerialNumber;
    }

    private void setBluetoothMacAddress(String bluetoothMacAddress) {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    /**
     * Holds one private ReaderVersionInfo and writes into it in place. Calling a method twice
     * keeps the last value. The hardware type is given only through the constructor.
     */
    public static class Builder {
        private ReaderVersionInfo readerVersionInfo;

        public Builder(String hardwareType) {
            readerVersionInfo = new ReaderVersionInfo();
            readerVersionInfo.setHardwareType(hardwareType);
        }

        /**
         * A string that is not 64 characters gives a null boot version, which toString then omits.
         */
        public Builder bootFileVersion(String bootFileVersion) {
            readerVersionInfo.setBootFileVersion(FileVersionInfo.newInstance(bootFileVersion));
            return this;
        }

        public Builder controlFileVersion(String controlFileVersion) {
            readerVersionInfo.setControlFileVersion(FileVersionInfo.newInstance(controlFileVersion));
            return this;
        }

        public Builder userFileVersions(List<String> userFileVersions) {
            readerVersionInfo.setUserFileVersions(buildFileVersionList(userFileVersions));
            return this;
        }

        public Builder parameterFileVersions(List<String> parameterFileVersions) {
            readerVersionInfo.setParameterFileVersions(buildFileVersionList(parameterFileVersions));
            return this;
        }

        public Builder keyVersion(String keyVersion) {
            readerVersionInfo.setKeyVersion(keyVersion);
            return this;
        }

        public Builder pedVersion(String pedVersion) {
            readerVersionInfo.setPedVersion(pedVersion);
            return this;
        }

        public Builder fontFileVersion(String fontFileVersion) {
            readerVersionInfo.setFontFileVersion(fontFileVersion);
            return this;
        }

        public Builder productSerialNumber(String productSerialNumber) {
            readerVersionInfo.setProductSerialNumber(productSerialNumber);
            return this;
        }

        public Builder bluetoothMacAddress(String bluetoothMacAddress) {
            readerVersionInfo.setBluetoothMacAddress(bluetoothMacAddress);
            return this;
        }

        /**
         * One result per input, in the same order. null results are kept so positions match the
         * inputs. A null input list throws NullPointerException.
         */
        private ArrayList<FileVersionInfo> buildFileVersionList(List<String> inputFileVersions) {
            ArrayList<FileVersionInfo> newFileVersionList = new ArrayList<>(inputFileVersions.size());
            for (String fileVersion : inputFileVersions) {
                newFileVersionList.add(FileVersionInfo.newInstance(fileVersion));
            }
            return newFileVersionList;
        }

        /**
         * Copies field references into a fresh instance, so the built object and the builder share
         * the same list objects.
         */
        public ReaderVersionInfo build() {
            return new ReaderVersionInfo(this);
        }
    }

    /**
     * Used only by Builder for its working instance.
     */
    private ReaderVersionInfo() {}

    /**
     * Reads through the getters and writes through the private setters, one field at a time.
     */
    private ReaderVersionInfo(Builder builder) {
        setHardwareType(builder.readerVersionInfo.getHardwareType());
        setBootFileVersion(builder.readerVersionInfo.getBootFileVersion());
        setControlFileVersion(builder.readerVersionInfo.getControlFileVersion());
        setUserFileVersions(builder.readerVersionInfo.getUserFileVersions());
        setParameterFileVersions(builder.readerVersionInfo.getParameterFileVersions());
        setKeyVersion(builder.readerVersionInfo.getKeyVersion());
        setPedVersion(builder.readerVersionInfo.getPedVersion());
        setFontFileVersion(builder.readerVersionInfo.getFontFileVersion());
        setProductSerialNumber(builder.readerVersionInfo.getProductSerialNumber());
        setBluetoothMacAddress(builder.readerVersionInfo.getBluetoothMacAddress());
    }

    @Override
    public String toString(){
        // Print order is: hardware type, boot, control, key, PED, font, each user file, serial,
        // Bluetooth, each parameter file. Null single values are skipped, but null list entries
        // print as "null".
        StringBuilder readerVersionString = new StringBuilder("\nHardware Type - ").append(getHardwareType());
        if (null != getBootFileVersion()) readerVersionString.append("\nBoot File Version - ").append(getBootFileVersion());
        if (null != getControlFileVersion()) readerVersionString.append("\nControl File Version - ").append(getControlFileVersion());
        if (null != getKeyVersion()) readerVersionString.append("\nKey Version - ").append(getKeyVersion());
        if (null != getPedVersion()) readerVersionString.append("\nPED Version - ").append(getPedVersion());
        if (null != getFontFileVersion()) readerVersionString.append("\nFont Version - ").append(getFontFileVersion());

        if (null != getUserFileVersions()) {
            for (FileVersionInfo fileVersionInfo : getUserFileVersions()) {
                readerVersionString.append("\nUser File Version - ").append(fileVersionInfo);
            }
        }

        if (null != getProductSerialNumber()) readerVersionString.append("\nProduct Serial Number - ").append(getProductSerialNumber());
        if (null != getBluetoothMacAddress()) readerVersionString.append("\nBluetooth MAC Address - ").append(getBluetoothMacAddress());

        if (null != getParameterFileVersions()) {
            for (FileVersionInfo fileVersionInfo : getParameterFileVersions()) {
                readerVersionString.append("\nParameter File Version - ").append(fileVersionInfo);
            }
        }
        return readerVersionString.toString();
    }
}
