package com.valnetia.roamreaderunifiedapi;

import com.landicorp.emv.comm.api.StandInReader;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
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

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so listings never leak
     * between tests.
     */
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
        // A null type yields null rather than an exception.
        assertNull(RoamReaderUnifiedAPI.getDeviceManager((DeviceType) null));
    }

    @Test
    public void aListGivesTheAutoDetectingManagerAndAnEmptyOneNone() {
        assertTrue(RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP350x)) instanceof AutoDetectDeviceManager);
        // An empty list yields no manager at all, not an auto-detecting one with nothing to
        // detect.
        assertNull(RoamReaderUnifiedAPI.getDeviceManager(Collections.<DeviceType>emptyList()));
    }

    @Test
    public void debugLoggingWritesOnlyWhileEnabled() {
        assertEquals("1.4.3", RoamReaderUnifiedAPI.getApiVersion());
        RoamReaderUnifiedAPI.enableDebugLogging(true);
        RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G2x);
        RoamReaderUnifiedAPI.enableDebugLogging(false);
        RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G4x);
        // Only the G2x lookup ran while logging was on, so exactly one entry is expected under the
        // tag.
        assertEquals(1, ShadowLog.getLogsForTag("RoamReaderUnifiedAPI").size());
    }

    /**
     * Writes a UNS listing of the lines and returns its path.
     */
    private String listing(String... lines) throws IOException {
        File uns = folder.newFile();
        // Each line becomes one sub-file of the listing.
        Files.write(uns.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return uns.getPath();
    }

    /**
     * The listing's line for a file that the reader states as fileVersion(fileType, version).
     */
    private static String subFile(String fileType, String version) {
        // Twelve space-separated fields: the type is the third field, the version the eighth, and
        // the serial 001 the last.
        return "P0001 S001 " + fileType + " F 2026 01 02 " + version + " 01 M1 0000 001";
    }

    @Test
    public void unsListingGivesOneFileVersionInfoPerSubFile() throws Exception {
        List<FileVersionInfo> infos = RoamReaderUnifiedAPI.getUnsFileVersionInfo(listing(
                "P0001 S001 BOOT0 B 2026 01 02 0100 01 M1 0000 001",
                "P0001 S001 CTRL0 F 2026 03 04 0200 02 M1 0100 002",
                "not a sub-file"));

        // "not a sub-file" splits into three fields, not twelve, so the tools return null for it
        // and the result is expected to leave it out.
        assertEquals(2, infos.size());
        assertEquals("BOOT0", infos.get(0).fileType);
        assertEquals("0200", infos.get(1).version);
        assertEquals("002", infos.get(1).fileSN);
        // For an unreadable path the tools report -1 sub-files, and an empty list is expected.
        assertTrue(RoamReaderUnifiedAPI.getUnsFileVersionInfo(new File(folder.getRoot(), "missing.uns").getPath()).isEmpty());
    }

    @Test
    public void updateIsRequiredForAFileNewerInThePackageOrAbsentOnTheReaderOnly() throws Exception {
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP350x);
        connect(manager);
        // The reader answers the coming version request with this queued frame.
        StandInReader.answer(versionAnswer("RP350x"));
        Responses responses = new Responses();
        manager.getConfigurationManager().readVersion(responses);
        // Answers reach callbacks through main-looper posts, so they must run before
        // responses.last() is read.
        idle();
        ReaderVersionInfo reader = (ReaderVersionInfo) responses.last().get(Parameter.ReaderVersionInfo);

        // Every sub-file here is one the reader reports, and none is newer, so no update is
        // needed.
        assertFalse(RoamReaderUnifiedAPI.isUpdateRequired(listing(subFile("BOOT0", "0100"), subFile("USER0", "0300"), subFile("CTRL0", "0199")), reader));
        assertTrue(RoamReaderUnifiedAPI.isUpdateRequired(listing(subFile("BOOT0", "0100"), subFile("PARAM", "0401")), reader));
        // The reader reports no FONTS file, so the package adds one and an update is needed.
        assertTrue(RoamReaderUnifiedAPI.isUpdateRequired(listing(subFile("FONTS", "0001")), reader));
        // An unreadable listing gives no sub-files, and so needs no update.
        assertFalse(RoamReaderUnifiedAPI.isUpdateRequired(new File(folder.getRoot(), "missing.uns").getPath(), reader));
    }
}
