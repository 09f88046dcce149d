package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RoamReaderUnifiedAPITest extends ReaderTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void supportedDevicesComeInTheFixedOrder() {
        assertEquals(Arrays.asList(DeviceType.G4x, DeviceType.RP100x, DeviceType.RP170c, DeviceType.RP350x, DeviceType.RP750x, DeviceType.G2x),
                RoamReaderUnifiedAPI.getSupportedDevices());
    }

    @Test
    public void eachTypeHasItsOwnSingletonManager() {
        for (DeviceType type : DeviceType.values()) {
            DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(type);
            assertEquals(type, manager.getType());
            assertSame(manager, RoamReaderUnifiedAPI.getDeviceManager(type));
        }
        assertNull(RoamReaderUnifiedAPI.getDeviceManager((DeviceType) null));
    }

    @Test
    public void aListGivesTheAutoDetectingManagerAndAnEmptyOneNone() {
        assertTrue(RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP350x)) instanceof AutoDetectDeviceManager);
        assertNull(RoamReaderUnifiedAPI.getDeviceManager(Collections.<DeviceType>emptyList()));
    }

    @Test
    public void debugLoggingWritesOnlyWhileEnabled() {
        assertEquals("1.4.3", RoamReaderUnifiedAPI.getApiVersion());
        RoamReaderUnifiedAPI.enableDebugLogging(true);
        RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G2x);
        RoamReaderUnifiedAPI.enableDebugLogging(false);
        RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G4x);
        assertEquals(1, ShadowLog.getLogsForTag("RoamReaderUnifiedAPI").size());
    }

    @Test
    public void unsListingGivesOneFileVersionInfoPerSubFile() throws Exception {
        File uns = folder.newFile("package.uns");
        Files.write(uns.toPath(), Arrays.asList(
                "P0001 S001 BOOT0 B 2026 01 02 0100 01 M1 0000 001",
                "P0001 S001 CTRL0 F 2026 03 04 0200 02 M1 0100 002",
                "not a sub-file"), StandardCharsets.UTF_8);

        List<FileVersionInfo> infos = RoamReaderUnifiedAPI.getUnsFileVersionInfo(uns.getPath());

        assertEquals(2, infos.size());
        assertEquals("BOOT0", infos.get(0).fileType);
        assertEquals("0200", infos.get(1).version);
        assertEquals("002", infos.get(1).fileSN);
        assertTrue(RoamReaderUnifiedAPI.getUnsFileVersionInfo(new File(folder.getRoot(), "missing.uns").getPath()).isEmpty());
    }

    @Test
    public void updateIsRequiredForANewerOrAbsentFileOnly() {
        ReaderVersionInfo reader = new ReaderVersionInfo.Builder("RP350x")
                .bootFileVersion(fileVersion("BOOT", "0100"))
                .controlFileVersion(fileVersion("CTRL", "0200"))
                .userFileVersions(Collections.<String>emptyList())
                .parameterFileVersions(Collections.<String>emptyList())
                .build();
        FileVersionInfo sameBoot = FileVersionInfo.newInstance(fileVersion("BOOT", "0100"));
        FileVersionInfo newerControl = FileVersionInfo.newInstance(fileVersion("CTRL", "0201"));
        FileVersionInfo absentUser = FileVersionInfo.newInstance(fileVersion("USER", "0001"));

        assertFalse(RoamReaderUnifiedAPI.isUpdateRequired(Collections.singletonList(sameBoot), reader));
        assertTrue(RoamReaderUnifiedAPI.isUpdateRequired(Arrays.asList(sameBoot, newerControl), reader));
        assertTrue(RoamReaderUnifiedAPI.isUpdateRequired(Collections.singletonList(absentUser), reader));
        assertFalse(RoamReaderUnifiedAPI.isUpdateRequired(new File(folder.getRoot(), "missing.uns").getPath(), reader));
    }
}
