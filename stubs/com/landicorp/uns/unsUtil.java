/*
 * Stand-in for the reader maker's UNS package tools, which no registry serves. The real package
 * format can't be had, so this reads a plain text listing of the package instead: one sub-file a
 * line, its twelve fields separated by spaces, in FILE_VersionInfo's order. See README.md.
 */
package com.landicorp.uns;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;

public class unsUtil {
    private static final int FIELD_COUNT = 12;

    /**
     * The number of sub-files, or -1 for a file that can't be read.
     */
    public int unsUtil_GetSubFileCount(String unsFilePath) {
        List<String> lines = readLines(unsFilePath);
        return lines == null ? -1 : lines.size();
    }

    /**
     * The fields of the sub-file at index, or null where the file or that line can't be read.
     */
    public FILE_VersionInfo unsUtil_GetSubFileVersionInfo(String unsFilePath, int index) {
        List<String> lines = readLines(unsFilePath);
        if (lines == null || index < 0 || index >= lines.size()) {
            return null;
        }
        String[] fields = lines.get(index).trim().split("\\s+");
        if (fields.length != FIELD_COUNT) {
            return null;
        }
        FILE_VersionInfo info = new FILE_VersionInfo();
        info.ucPlatform = bytes(fields[0]);
        info.ucSubPlatform = bytes(fields[1]);
        info.ucFileType = bytes(fields[2]);
        info.ucFileLevel = bytes(fields[3]);
        info.Year = bytes(fields[4]);
        info.Month = bytes(fields[5]);
        info.Day = bytes(fields[6]);
        info.ucVersion = bytes(fields[7]);
        info.ucVerFlag = bytes(fields[8]);
        info.ucMaintainerID = bytes(fields[9]);
        info.ucDependVer = bytes(fields[10]);
        info.ucFileSN = bytes(fields[11]);
        return info;
    }

    private static List<String> readLines(String path) {
        try {
            return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException | InvalidPathException | NullPointerException e) {
            return null;
        }
    }

    private static byte[] bytes(String field) {
        return field.getBytes(StandardCharsets.UTF_8);
    }
}
