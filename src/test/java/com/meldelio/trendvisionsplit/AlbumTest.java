/*
 * Robolectric tests that drive the album screen against the simulated camera supplied by AppTest.
 * camera.card is the folder the camera lists, camera.command changes files on it, and
 * camera.listing maps each name to "0" when protected and "1" when writable. Each test seeds the
 * card, opens the album through openAlbum and waits for the expected row count. It then picks
 * row-menu items by position and checks the rows, toasts, notifications and the files on both the
 * card and the phone. The static ListFile.g_interruptDown is reset after every test.
 */
package com.meldelio.trendvisionsplit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

public class AlbumTest extends AppTest {
    private ActivityController<ListFile> albumController;
    private ListFile album;

    @After
    public void closeAlbum() {
        CameraHarness.close(albumController);
        ListFile.g_interruptDown = 0;
    }

    /**
     * Opens the album the way a user does, from the main screen's album button. The test pauses
     * the main activity, then starts ListFile with the intent that was sent and blocks until the
     * adapter holds exactly rows items.
     */
    private ListFile openAlbum(int rows) {
        startApp();
        click(app, R.id.btnAlbum);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ListFile.class.getName(), intent.getComponent().getClassName());
        main.pause();
        albumController = Robolectric.buildActivity(ListFile.class, intent).setup();
        album = albumController.get();
        waitFor(() -> album.getListView().getAdapter() != null && album.getListView().getAdapter().getCount() == rows);
        return album;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> row(int position) {
        return (Map<String, Object>) album.getListView().getAdapter().getItem(position);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < album.getListView().getAdapter().getCount(); i++) titles.add("" + row(i).get("ItemTitle"));
        return titles;
    }

    /**
     * Taps a row. Android builds its menu anew each time (ListFile.onPrepareDialog removes it);
     * Robolectric's showDialog would keep the first one, so it is removed here as Android would.
     */
    private void openRowMenu(int position) {
        album.removeDialog(1);
        album.getListView().performItemClick(null, position, position);
        // Runs the looper for 50 ms so the menu dialog is showing before the caller picks an item.
        CameraHarness.idleFor(50);
    }

    /**
     * Item indices as the tests use them: 0 Download, 1 Open, 2 Protect or Unprotect, 3 Delete, 4
     * Delete phone copy, 5 Delete all phone copies.
     */
    private void rowMenu(int position, int item) {
        openRowMenu(position);
        choose(item);
    }

    private File local(String name) {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/DashCam/" + name);
    }

    private static void phoneHasSpace() {
        // Reports 1 << 20 blocks total, free and available on external storage; downloads are only
        // attempted when this has been called.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    /**
     * The file's length and its modification time at local midnight of the given date feed the
     * size and date columns and the sort orders.
     */
    private File cardFile(String name, int size, String date) throws Exception {
        File f = new File(camera.card, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(size);
        }
        f.setLastModified(java.time.LocalDate.parse(date).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
        return f;
    }

    @Test
    public void listShowsTheCameraFilesWithThumbnails() throws Exception {
        camera.command(0x51);
        new File(camera.card, "PICT0001.JPG").renameTo(new File(camera.card, "PICT0002.JPG")); // not tied with EVEN0001
        cameraRecords(1200);
        camera.command(0xA3, "EVEN0001AVI".chars().toArray());
        cardFile("PICT0009.JPG", 500, "2026-01-01"); // under 1 KB: not listed
        // Two rows, because the file under 1 KB is left out of the list.
        openAlbum(2);
        assertEquals(List.of("PICT0002.JPG", "EVEN0001.AVI"), titles());
        Map<String, Object> picture = row(0);
        assertTrue(("" + picture.get("ItemText")).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(("" + picture.get("ItemSize")).matches("Size: \\d+\\.\\d\\d KBytes"));
        // A writable picture shows "RW" with the camera mask; the file named in the 0xA3 command
        // shows "R" with the lock mask.
        assertEquals("RW", picture.get("ItemProtect"));
        assertEquals(R.drawable.mask_camera, ((ListFile.ThumbViewData) picture.get("ItemImage")).nResOfIcon);
        assertEquals("R", row(1).get("ItemProtect"));
        assertEquals(R.drawable.mask_lock, ((ListFile.ThumbViewData) row(1).get("ItemImage")).nResOfIcon);
        // thumbnails replace the 160x120 placeholder: 160x90 from the camera, sampled by 2
        waitFor(() -> ((ListFile.ThumbViewData) row(0).get("ItemImage")).bimapThumb.getHeight() == 45
                && ((ListFile.ThumbViewData) row(1).get("ItemImage")).bimapThumb.getHeight() == 90);
    }

    @Test
    public void downloadSavesTheFileWithProgressAndMarksTheRow() throws Exception {
        phoneHasSpace();
        cameraRecords(3000);
        openAlbum(1);
        openRowMenu(0);
        shadowOf(alert()).clickOnItem(0); // Download
        NotificationManager nm = (NotificationManager) album.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1234 shows progress while the download runs; it is gone once the download
        // completes.
        Notification progress = shadowOf(nm).getNotification(1234);
        assertNotNull(progress);
        waitFor(() -> ("" + row(0).get("ItemSize")).endsWith(album.getString(R.string.downed)));
        // The phone copy must match the card file byte for byte, and its row then ends with the
        // downed text.
        assertArrayEquals(Files.readAllBytes(new File(camera.card, "EVEN0001.AVI").toPath()),
                Files.readAllBytes(local("EVEN0001.AVI").toPath()));
        assertNull(shadowOf(nm).getNotification(1234));
        assertEquals("EVEN0001.AVI " + album.getString(R.string.downok), toast());
    }

    @Test
    public void downloadIsRefusedWithoutSpaceOnThePhone() throws Exception {
        camera.command(0x51);
        // phoneHasSpace is not called here, so the download is refused with the no-storage toast
        // and no local file appears.
        openAlbum(1);
        rowMenu(0, 0);
        assertEquals(album.getString(R.string.downerr_nostorage), toast());
        assertFalse(local("PICT0001.JPG").exists());
    }

    /** A 60 MB file on the card, downloading, and a small one listed above it. */
    private void startLongDownload() throws Exception {
        phoneHasSpace();
        // The files are 62,914,560 and 300,000 bytes. Row 1 holds the large one, which is still
        // transferring when the tests act on it.
        cardFile("PARK0001.MOV", 60 << 20, "2026-01-01");
        cardFile("PARK0002.MOV", 300000, "2026-01-01");
        openAlbum(2);
        rowMenu(1, 0);
    }

    @Test
    public void backKeyStopsARunningDownload() throws Exception {
        startLongDownload();
        album.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back during a download shows the interrupt toast and sets the static flag; after 500 ms
        // no finished file exists.
        assertTrue(toast().endsWith(album.getString(R.string.downinterrupt)));
        assertEquals(1, ListFile.g_interruptDown);
        CameraHarness.idleFor(500);
        assertFalse(local("PARK0001.MOV").exists());
    }

    @Test
    public void notificationOpensStopDownPageWhoseYesStopsTheDownload() throws Exception {
        startLongDownload();
        NotificationManager nm = (NotificationManager) album.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification's content intent opens StopDownPage, and answering yes there
        // finishes the page and stops the transfer.
        Intent stop = shadowOf(shadowOf(nm).getNotification(1234).contentIntent).getSavedIntent();
        assertEquals(StopDownPage.class.getName(), stop.getComponent().getClassName());
        StopDownPage page = Robolectric.buildActivity(StopDownPage.class, stop).setup().get();
        confirm();
        assertTrue(page.isFinishing());
        CameraHarness.idleFor(500);
        assertNull(shadowOf(nm).getNotification(1234));
        // The partial transfer is left as a .tmp file in the download folder. Its length staying
        // the same for a further second shows nothing is still writing to it.
        File[] partial = local("").listFiles((folder, name) -> name.endsWith(".tmp"));
        long size = partial[0].length();
        CameraHarness.idleFor(1000);
        assertEquals(size, partial[0].length()); // no longer growing
        assertFalse(local("PARK0001.MOV").exists());
        assertFalse(("" + row(1).get("ItemSize")).endsWith(album.getString(R.string.downed)));

        // Stopping one download does not block the next one, which completes with the full 300000
        // bytes.
        rowMenu(0, 0); // a new download runs to the end
        waitFor(() -> ("" + row(0).get("ItemSize")).endsWith(album.getString(R.string.downed)));
        assertEquals(300000, local("PARK0002.MOV").length());
    }

    @Test
    public void protectDuringADownloadLeavesBothIntact() throws Exception {
        phoneHasSpace();
        // Fills 41,943,040 bytes from a fixed seed, so the copy can be compared byte for byte
        // after a protect command ran mid-transfer.
        byte[] movie = new byte[40 << 20];
        new java.util.Random(7).nextBytes(movie);
        Files.write(new File(camera.card, "PARK0001.MOV").toPath(), movie);
        camera.command(0x51);
        openAlbum(2);
        // Rows are located by title; with two rows, 1 - photo is the movie's position.
        int photo = titles().indexOf("PICT0001.JPG");
        rowMenu(1 - photo, 0); // Download the movie
        rowMenu(photo, 2); // and Protect the photo while it runs
        waitFor(() -> "R".equals(row(photo).get("ItemProtect")));
        assertEquals("0", camera.listing().get("PICT0001.JPG"));
        waitFor(() -> local("PARK0001.MOV").exists(), 60000);
        assertArrayEquals(movie, Files.readAllBytes(local("PARK0001.MOV").toPath()));
    }

    @Test
    public void openStartsAViewerForADownloadedFileOnly() throws Exception {
        phoneHasSpace();
        camera.command(0x51);
        openAlbum(1);
        rowMenu(0, 1); // Open
        assertEquals(album.getString(R.string.downneed), toast());
        rowMenu(0, 0);
        waitFor(() -> local("PICT0001.JPG").exists()
                && ("" + row(0).get("ItemSize")).endsWith(album.getString(R.string.downed)));
        rowMenu(0, 1);
        Intent view = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(local("PICT0001.JPG").getPath(), view.getData().getPath());
    }

    private int mask(int position) {
        return ((ListFile.ThumbViewData) row(position).get("ItemImage")).nResOfIcon;
    }

    @Test
    public void protectAndUnprotectOnTheCamera() throws Exception {
        camera.command(0x51);
        cameraRecords(1000);
        openAlbum(2);
        for (int p = 0; p < 2; p++) {
            // A copy of p is made so the lambdas can capture it, since a loop variable that
            // changes cannot be captured.
            int at = p;
            String name = "" + row(at).get("ItemTitle");
            // Protect turns the row to "R" with the lock mask and marks the card entry "0". Item 2
            // is then relabelled as unprotect, which restores "RW", the type's mask and "1".
            rowMenu(at, 2); // Protect
            waitFor(() -> "R".equals(row(at).get("ItemProtect")));
            assertEquals(R.drawable.mask_lock, mask(at));
            assertEquals("0", camera.listing().get(name));
            openRowMenu(at);
            assertEquals(album.getString(R.string.menu_unprotect), alert().getListView().getItemAtPosition(2));
            choose(2);
            waitFor(() -> "RW".equals(row(at).get("ItemProtect")));
            assertEquals(name, name.endsWith("JPG") ? R.drawable.mask_camera : R.drawable.mask_video, mask(at));
            assertEquals("1", camera.listing().get(name));
        }
    }

    @Test
    public void aFileUnprotectedInTheAlbumCanBeSelectedAndDeleted() throws Exception {
        camera.command(0x51);
        // The file starts protected, so it has to be unprotected before it can be selected. A long
        // click enters select mode and a tap sets ItemSel.
        camera.command(0xA3, "PICT0001JPG".chars().toArray());
        openAlbum(1);
        rowMenu(0, 2); // Unprotect
        waitFor(() -> "RW".equals(row(0).get("ItemProtect")));
        ListView list = album.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 0, 0);
        assertEquals(true, row(0).get("ItemSel"));
        click(album, R.id.btnDelSel);
        confirm();
        waitFor(() -> album.getListView().getAdapter().getCount() == 0);
        assertTrue(camera.listing().isEmpty());
    }

    @Test
    public void deleteOnTheCameraIsConfirmedAndRefusedForProtectedFiles() throws Exception {
        camera.command(0x51);
        camera.command(0x51);
        camera.command(0xA3, "PICT0002JPG".chars().toArray());
        openAlbum(2);
        // Row 0 is the protected file: deleting it only toasts a refusal, while row 1 is deleted
        // after confirmation.
        rowMenu(0, 3); // Delete the protected one
        assertEquals(album.getString(R.string.tip_readonlynodel), toast());
        rowMenu(1, 3);
        confirm();
        waitFor(() -> album.getListView().getAdapter().getCount() == 1);
        assertEquals(List.of("PICT0002.JPG"), titles());
        assertEquals(List.of("PICT0002.JPG"), new ArrayList<>(camera.listing().keySet()));
    }

    @Test
    public void deleteModeSelectsAllWritableFilesAndDeletesThem() throws Exception {
        for (int i = 0; i < 3; i++) camera.command(0x51);
        camera.command(0xA3, "PICT0003JPG".chars().toArray());
        openAlbum(3);
        ListView list = album.getListView();
        // A long click shows the file menu. Tapping the protected row toasts and leaves it
        // unselected, and Select all selects only writable rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, album.findViewById(R.id.rlfilemenu).getVisibility());
        list.performItemClick(null, 0, 0);
        assertEquals(album.getString(R.string.tip_readonlynodel), toast());
        list.performItemClick(null, 1, 1);
        assertEquals(true, row(1).get("ItemSel"));
        click(album, R.id.btnSelAll);
        assertEquals(true, row(2).get("ItemSel"));
        assertNotEquals(true, row(0).get("ItemSel"));
        click(album, R.id.btnDelSel);
        confirm();
        waitFor(() -> album.getListView().getAdapter().getCount() == 1);
        assertEquals(List.of("PICT0003.JPG"), new ArrayList<>(camera.listing().keySet()));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Cancel hides the file menu again.
        click(album, R.id.btnCancel);
        assertEquals(View.GONE, album.findViewById(R.id.rlfilemenu).getVisibility());
    }

    @Test
    public void deleteDialogsClosedWithoutDeletingLeaveNothingBehind() throws Exception {
        camera.command(0x51);
        camera.command(0x51);
        openAlbum(2);
        // Answering No to a row delete and backing out of the delete-selected dialog must leave
        // both files selected but intact.
        rowMenu(0, 3); // Delete, then No
        alert().getButton(android.app.Dialog.BUTTON_NEGATIVE).performClick();
        ListView list = album.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(album, R.id.btnSelAll);
        click(album, R.id.btnDelSel);
        alert().cancel(); // closed with back
        // Tapping row 1 deselects it, so the confirmed delete removes only row 0. Dialog 3 is the
        // delete confirmation.
        list.performItemClick(null, 1, 1); // the second is let go
        String kept = "" + row(1).get("ItemTitle");
        album.removeDialog(3); // built anew, as Android does (see openRowMenu)
        click(album, R.id.btnDelSel);
        confirm();
        waitFor(() -> !album.mPD.isShowing(), 15000);
        assertEquals(List.of(kept), titles());
        assertEquals(List.of(kept), new ArrayList<>(camera.listing().keySet()));
    }

    @Test
    public void aFileRefusedByTheCameraDoesNotStopTheDeleteOfTheNext() throws Exception {
        camera.command(0x51);
        camera.command(0x51);
        openAlbum(2);
        ListView list = album.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(album, R.id.btnSelAll);
        // The first file to be sent is removed from the card beforehand, so the camera refuses it.
        // The delete goes on with the next file, and the refused row stays listed.
        List<String> gone = titles().subList(0, 1); // the first one sent
        new File(camera.card, gone.get(0)).delete();
        click(album, R.id.btnDelSel);
        confirm();
        assertTrue(album.mPD.isShowing());
        waitFor(() -> !album.mPD.isShowing(), 15000);
        assertEquals(gone, titles());
        assertTrue(camera.listing().isEmpty());
    }

    @Test
    public void deleteTheLocalCopyOrAllLocalCopies() throws Exception {
        phoneHasSpace();
        cardFile("PICT0002.JPG", 3000, "2026-01-01");
        cameraRecords(1200);
        openAlbum(2);
        for (int i = 0; i < 2; i++) {
            int position = i;
            // Both rows are downloaded first. Item 4 then removes one phone copy and its downed
            // mark, and item 5 removes every phone copy, while the card keeps both files.
            rowMenu(position, 0);
            waitFor(() -> ("" + row(position).get("ItemSize")).endsWith(album.getString(R.string.downed)));
        }
        rowMenu(0, 4); // Delete phone copy
        confirm();
        assertFalse(local("PICT0002.JPG").exists());
        assertFalse(("" + row(0).get("ItemSize")).contains(album.getString(R.string.downed)));
        assertTrue(local("EVEN0001.AVI").exists());

        rowMenu(1, 5); // Delete all phone copies
        confirm();
        assertFalse(local("EVEN0001.AVI").exists());
        assertFalse(("" + row(1).get("ItemSize")).contains(album.getString(R.string.downed)));
        assertEquals(2, camera.listing().size());
    }

    @Test
    public void sortsByNameSizeAndDateBothWays() throws Exception {
        cardFile("PICT0002.JPG", 3000, "2026-01-01");
        cardFile("PICT0003.JPG", 4 << 20, "2026-01-03");
        cameraRecords(1200); // EVEN0001.AVI, of today, between the two in size
        openAlbum(3);
        // Sort choices 0 to 5 from the menu under btnMore are name, size and date, each ascending
        // and then reversed; each choice re-sorts the current list.
        String[][] expected = {
            { "EVEN0001.AVI", "PICT0002.JPG", "PICT0003.JPG" }, // name
            { "PICT0003.JPG", "PICT0002.JPG", "EVEN0001.AVI" }, // name, reversed
            { "PICT0002.JPG", "EVEN0001.AVI", "PICT0003.JPG" }, // size
            { "PICT0003.JPG", "EVEN0001.AVI", "PICT0002.JPG" }, // size, reversed
            { "PICT0002.JPG", "PICT0003.JPG", "EVEN0001.AVI" }, // date
            { "EVEN0001.AVI", "PICT0003.JPG", "PICT0002.JPG" }, // date, reversed
        };
        for (int order = 0; order < expected.length; order++) {
            click(album, R.id.btnMore);
            choose(order);
            assertEquals("order " + order, List.of(expected[order]), titles());
        }
    }
}
