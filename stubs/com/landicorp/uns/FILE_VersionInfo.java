/*
 * Stand-in for the reader maker's UNS package tools, which no registry serves: the version fields
 * of one sub-file of a firmware package. See README.md.
 */
package com.landicorp.uns;

public class FILE_VersionInfo {
    public byte[] ucPlatform;
    public byte[] ucSubPlatform;
    public byte[] ucFileType;
    public byte[] ucFileLevel;
    public byte[] Year;
    public byte[] Month;
    public byte[] Day;
    public byte[] ucVersion;
    public byte[] ucVerFlag;
    public byte[] ucMaintainerID;
    public byte[] ucDependVer;
    public byte[] ucFileSN;
}
