/*
 * Drives the dictionary screens through their UI. It covers the list of dictionaries and
 * categories, the word browser with its tabs, step arrows, selection and save, the pinned section
 * header, and the custom dictionary filled from a text file fetched over HTTP. A local HttpServer
 * on a free port serves the word lists, and each test that starts it stops it in finally, so a
 * failed assertion does not leave it running. Several tests also follow the background translation
 * task through the browser's progress dialog, checking which language message the dialog held when
 * it closed.
 */
package com.calvitec.englishwords3500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.view.PinnedHeaderListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

public class DictionaryTest extends UserSession {

    @Test
    public void dictionaryBrowserListsDictionariesAndCategories() {
        DictActivity dict = fromMenu(R.id.imgDict, DictActivity.class);
        ListView list = (ListView) dict.findViewById(R.id.list);
        // Dictionary mode shows one row for the shipped dictionary and one for the custom one.
        assertEquals(2, list.getCount());
        assertEquals("Basic English", text(list.getChildAt(0), R.id.text));
        // Counts use the plural for 24 words but the singular for 0, as the next row shows.
        assertEquals("24 words", text(list.getChildAt(0), R.id.word));
        assertEquals("Custom dictionary", text(list.getChildAt(1), R.id.text));
        assertEquals("0 word", text(list.getChildAt(1), R.id.word));
        // The add button is visible in dictionary mode and becomes GONE in category mode.
        assertEquals(View.VISIBLE, dict.findViewById(R.id.imgAdd).getVisibility());

        tap(dict, R.id.category);
        later(20);
        assertEquals(View.GONE, dict.findViewById(R.id.imgAdd).getVisibility());
        // Category mode lists four categories, and the first one holds six words.
        assertEquals(4, list.getCount());
        assertEquals("adjective - colours", text(list.getChildAt(0), R.id.text));
        assertEquals("6 words", text(list.getChildAt(0), R.id.word));
        tapRow(list, 2);
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowseWordsActivity.class.getName(), browse.getComponent().getClassName());
        // Row 2 passes category id 2 as extra_cat_id; the -1 here is only the default for a
        // missing extra.
        assertEquals(2, browse.getIntExtra("extra_cat_id", -1));

        tap(dict, R.id.dict);
        later(20);
        assertEquals(View.VISIBLE, dict.findViewById(R.id.imgAdd).getVisibility());
        tapRow(list, 0);
        // The shipped dictionary opens with all 24 of its words, the same count as its wordCount.
        BrowseWordsActivity words = next(BrowseWordsActivity.class);
        assertEquals(24, ((ListView) words.findViewById(R.id.list)).getCount());
    }

    /**
     * Opens the dictionary screen from the menu, taps row 0 (the shipped dictionary) and returns
     * the browser it starts.
     */
    private BrowseWordsActivity browseShippedDictionary() {
        tapRow((ListView) fromMenu(R.id.imgDict, DictActivity.class).findViewById(R.id.list), 0);
        return next(BrowseWordsActivity.class);
    }

    @Test
    public void browseWordsByTabsAndMoveThemToAnotherStep() {
        BrowseWordsActivity browse = browseShippedDictionary();
        ListView list = (ListView) browse.findViewById(R.id.list);
        TextView step = (TextView) browse.findViewById(R.id.txtStep);
        // The label starts on All, the view that lists every word of the tab.
        assertEquals("All", step.getText().toString());
        View first = list.getChildAt(0);
        // Only the first row of a section shows its header text, and the next row of the same
        // section hides it.
        assertEquals(View.VISIBLE, first.findViewById(R.id.header_text).getVisibility());
        assertEquals("adjective - colours", text(first, R.id.header_text));
        assertEquals("black", text(first, R.id.text));
        assertEquals("New", text(first, R.id.step));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.header_text).getVisibility());

        // The arrows page through the view types of the tab.
        tap(browse, R.id.imgRightArrow);
        // Every word is still new, so New also lists 24 words, while Step 1 is empty.
        assertEquals("New", step.getText().toString());
        assertEquals(24, list.getCount());
        tap(browse, R.id.imgRightArrow);
        assertEquals("Step 1", step.getText().toString());
        assertEquals(0, list.getCount());
        tap(browse, R.id.imgLeftArrow);
        tap(browse, R.id.imgLeftArrow);
        // Two left arrows go back from Step 1 through New to All.
        assertEquals("All", step.getText().toString());

        // The select button selects every shown word, then clears them.
        tap(browse, R.id.imgSelect);
        // Selecting all sets the selected flag of each shown word and swaps the button image to
        // unselect-all.
        assertTrue(word("red").selected);
        assertEquals(R.drawable.btn_unselect_all, shadowOf(((ImageView) browse.findViewById(R.id.imgSelect)).getDrawable()).getCreatedFromResId());
        tap(browse, R.id.imgSelect);
        assertFalse(word("red").selected);
        // With no word selected, the save button is disabled.
        assertFalse(browse.findViewById(R.id.imgSave).isEnabled());

        // A selected word goes to the step that the arrows pick.
        tapRow(list, 0);
        tapRow(list, 1);
        // Rows 0 and 1 are black and blue, and selecting them enables save.
        assertTrue(browse.findViewById(R.id.imgSave).isEnabled());
        assertEquals("New", step.getText().toString());
        // While words are selected, the label takes the text_step_selected colour.
        assertEquals(browse.getResources().getColor(R.color.text_step_selected), step.getCurrentTextColor());
        tap(browse, R.id.imgRightArrow);
        tap(browse, R.id.imgRightArrow);
        // From New, two right arrows reach Step 2, the target for the save.
        assertEquals("Step 2", step.getText().toString());
        tap(browse, R.id.imgSave);
        later(20);
        // The save gives black step 2 with a time of 0 and clears its selection.
        assertEquals(2, word("black").getStep());
        assertEquals(0, word("black").getTime());
        // Row 1 is blue, which took step 2 in the same save.
        assertEquals("Step 2", text(list.getChildAt(1), R.id.step));
        assertFalse(word("black").selected);
        // After the save the label goes back to All.
        assertEquals("All", step.getText().toString());
        tap(browse, R.id.imgRightArrow);
        tap(browse, R.id.imgRightArrow);
        tap(browse, R.id.imgRightArrow);
        // Three right arrows from All reach Step 2, which now holds the two saved words.
        assertEquals(2, list.getCount());

        // The learned tab shows the words that wait or are learned: none yet.
        tap(browse, R.id.done);
        assertEquals("Learned", step.getText().toString());
        assertEquals(0, list.getCount());
        // The study tab lists all 24 words again.
        tap(browse, R.id.study);
        assertEquals(24, list.getCount());

        // The new steps are in words.db when the app starts again.
        app.onCreate();
        // Both saved words keep step 2 after the restart, and red, which was never saved, stays at
        // step 0.
        assertEquals(2, word("black").getStep());
        assertEquals(2, word("blue").getStep());
        assertEquals(0, word("red").getStep());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSectionHeaderStaysPinnedWhileTheListScrolls() {
        // Native graphics mode makes the Canvas draw below produce real pixels, so getPixel can
        // read them.
        BrowseWordsActivity browse = browseShippedDictionary();
        PinnedHeaderListView list = (PinnedHeaderListView) browse.findViewById(R.id.list);
        PinnedHeaderListView.PinnedHeaderAdapter adapter = (PinnedHeaderListView.PinnedHeaderAdapter) list.getAdapter();
        // The first section has six words in rows 0 to 5: rows 0 to 4 give state 1, and row 5, the
        // last one, gives state 2.
        assertEquals(1, adapter.getPinnedHeaderState(0));
        assertEquals(1, adapter.getPinnedHeaderState(4));
        // The last word of a section is pushed up by the next header.
        assertEquals(2, adapter.getPinnedHeaderState(5));

        // Row 3 sits in the middle of a section and its own header text is GONE, so any header
        // seen at the top must be the pinned one.
        list.setSelectionFromTop(3, 0);
        later(20);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.header_text).getVisibility());
        Bitmap shot = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(shot));
        // The centre pixel 2 px below the top must have the header's colour; it depends on
        // dispatchDraw drawing the pinned view over the rows.
        assertEquals(0xFF37474F, shot.getPixel(list.getWidth() / 2, 2));
    }

    /** A small web server on this machine that serves the word lists of the custom tests. */
    private HttpServer serve() throws Exception {
        // Port 0 lets the system pick a free port, and callers read it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = "";
            String type = "text/plain; charset=utf-8";
            int code = 200;
            // words.txt has four new words in two categories. more.txt repeats tree and adds
            // grass. page.txt answers with an empty body and an HTML content type, and any other
            // path gets 404.
            if (path.equals("/words.txt"))
                body = "kitchen;cup;tasse\nkitchen;plate;assiette;plat\ngarden;tree;arbre\ngarden;flower;fleur\n";
            else if (path.equals("/more.txt"))
                body = "garden;tree;arbre\ngarden;grass;herbe\n";
            else if (path.equals("/page.txt"))
                type = "text/html";
            else
                code = 404;
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", type);
            // For HttpServer, a length of -1 means no response body and 0 would mean a chunked
            // body, so an empty body must be sent as -1.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Opens the add dialog, types the link and waits for the dialog that reports the result. */
    private String addFromLink(DictActivity dict, String link) throws Exception {
        tap(dict, R.id.imgAdd);
        Dialog add = ShadowDialog.getLatestDialog();
        EditText etLink = (EditText) add.findViewById(R.id.etLink);
        etLink.setText(link);
        add.findViewById(R.id.btnAddWords).performClick();
        idle();
        // The fetch finishes later, so this polls for up to ten seconds, every 10 ms, running
        // queued tasks each time, until neither the add dialog nor a progress dialog is the latest
        // one.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == add || ShadowDialog.getLatestDialog() instanceof ProgressDialog) {
            assertTrue("no answer from " + link, System.currentTimeMillis() < end);
            Thread.sleep(10);
            runTasks();
        }
        // The dialog left on top is the one that reports the result in tvMsg.
        Dialog info = ShadowDialog.getLatestDialog();
        String message = ((TextView) info.findViewById(R.id.tvMsg)).getText().toString();
        // The result is read before OK is pressed.
        info.findViewById(R.id.btnOK).performClick();
        return message;
    }

    @Test
    public void customWordsComeFromALinkToATextFile() throws Exception {
        HttpServer server = serve();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            DictActivity dict = fromMenu(R.id.imgDict, DictActivity.class);
            tap(dict, R.id.imgAdd);
            Dialog add = ShadowDialog.getLatestDialog();
            // The link box starts filled with a sample link.
            assertEquals("http://www.dictionary-site.example/txt/example.txt",
                    ((EditText) add.findViewById(R.id.etLink)).getText().toString());
            add.findViewById(R.id.btnCancel).performClick();

            // words.txt gives four new words, two each in kitchen and garden.
            assertEquals("4 words are added", addFromLink(dict, site + "/words.txt"));
            ListView list = (ListView) dict.findViewById(R.id.list);
            later(20);
            assertEquals("4 words", text(list.getChildAt(1), R.id.word));
            // The last link that was used is kept under custom_dict_url.
            assertEquals(site + "/words.txt", SettingsManager.getString(app, "custom_dict_url"));
            // more.txt has two lines, but tree is already present, so only grass is added.
            assertEquals("1 word is added", addFromLink(dict, site + "/more.txt"));

            // The translations of the custom words load with the next translation task.
            tap(dict, R.id.back);
            tap(back(MainActivity.class), R.id.imgStart);
            runTasks();
            Dictionary custom = DBWorker.getInstance().getCustomDictionary();
            // 5 is the four words from words.txt plus grass.
            assertEquals(5, custom.wordCount);
            assertEquals("kitchen", custom.categories.get(1).name);
            Dictionary.Word plate = custom.categories.get(1).words.get(1);
            assertEquals("plate", plate.word);
            // The plate line has two translations after the word, and both are kept in their
            // order.
            assertEquals(Arrays.asList("assiette", "plat"), plate.translation.words);
        } finally {
            // A delay of 0 stops the server at once, and the finally block runs this even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void harmlessMistakesInTheLinkAreReported() throws Exception {
        HttpServer server = serve();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            DictActivity dict = fromMenu(R.id.imgDict, DictActivity.class);
            // A link that does not end in .txt gets the wrong-link message, not the 404 the server
            // would send for it.
            assertEquals("Wrong Internet link to the TXT file", addFromLink(dict, site + "/words.html"));
            // page.txt does download, but its text/html content type gets the same message.
            assertEquals("Wrong Internet link to the TXT file", addFromLink(dict, site + "/page.txt"));
            // A missing .txt file reports the HTTP status code and its reason phrase.
            assertEquals("Error: 404, Not Found", addFromLink(dict, site + "/missing.txt"));
            assertEquals("4 words are added", addFromLink(dict, site + "/words.txt"));
            // A second add of words.txt finds every word already present, so the count is 0.
            assertEquals("0 words was added", addFromLink(dict, site + "/words.txt"));
            ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the add button reports the missing connection in tvMsg.
            shadowOf(network).setActiveNetworkInfo(null);
            tap(dict, R.id.imgAdd);
            assertEquals("There is no connection Internet", ((TextView) ShadowDialog.getLatestDialog()
                    .findViewById(R.id.tvMsg)).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aShippedDictionaryClosesItsDialogWhenOnlyCustomWordsAreLeftToLoad() throws Exception {
        HttpServer server = serve();
        try {
            DictActivity dict = fromMenu(R.id.imgDict, DictActivity.class);
            addFromLink(dict, "http://127.0.0.1:" + server.getAddress().getPort() + "/words.txt");
            // Start runs the translation task: the French file first, then the custom words.
            tap(dict, R.id.back);
            tap(back(MainActivity.class), R.id.imgStart);
            // Start is left straight away, so the translation task is still pending when the
            // shipped dictionary is opened.
            tap(next(WordsSelectorActivity.class), R.id.back);
            tap(back(MainActivity.class), R.id.imgDict);
            tapRow((ListView) next(DictActivity.class).findViewById(R.id.list), 0);
            startTasks();
            next(BrowseWordsActivity.class);
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // The browser's progress dialog is already dismissed by the time the browser screen is
            // reached.
            assertFalse(progress.isShowing());
            // Closed at the first custom-dictionary message, which it never showed.
            String shown = shadowOf(progress).getMessage().toString();
            // Its message still names fr, the language it was loading.
            assertTrue(shown, shown.startsWith("In progress: fr"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aClosedBrowserNoLongerFollowsTheTranslations() {
        // Spanish is picked, and the browser opens while the Spanish file loads.
        SettingsActivity settings = fromMenu(R.id.imgSettings, SettingsActivity.class);
        // One up on the language arrow changes French to Spanish.
        tap(settings, R.id.clickUp4);
        tap(settings, R.id.back);
        tap(back(MainActivity.class), R.id.imgStart);
        tap(next(WordsSelectorActivity.class), R.id.back);
        tap(back(MainActivity.class), R.id.imgDict);
        tapRow((ListView) next(DictActivity.class).findViewById(R.id.list), 0);
        startTasks();
        BrowseWordsActivity browse = next(BrowseWordsActivity.class);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        String shown = shadowOf(progress).getMessage().toString();
        // The dialog closed while Spanish was loading and kept the es message.
        assertTrue(shown, shown.startsWith("In progress: es"));

        // French loads after the browser was left.
        tap(browse, R.id.back);
        tap(back(DictActivity.class), R.id.back);
        tap(back(MainActivity.class), R.id.imgSettings);
        settings = next(SettingsActivity.class);
        tap(settings, R.id.clickDown4);
        tap(settings, R.id.back);
        tap(back(MainActivity.class), R.id.imgStart);
        runTasks();
        // The French load after the browser was left must not touch the old dialog, so its message
        // is unchanged.
        assertEquals(shown, shadowOf(progress).getMessage().toString());
    }

    /**
     * Opens the add dialog, presses the given button on it and returns the dialog that is latest
     * after the press.
     */
    private Dialog confirm(DictActivity dict, int button) {
        tap(dict, R.id.imgAdd);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void clearTheCustomDictionaryOrOpenTheGenerator() throws Exception {
        HttpServer server = serve();
        try {
            DictActivity dict = fromMenu(R.id.imgDict, DictActivity.class);
            addFromLink(dict, "http://127.0.0.1:" + server.getAddress().getPort() + "/words.txt");
            // Cancel on the clear confirmation keeps the file and all four words.
            confirm(dict, R.id.btnClearCustDict).findViewById(R.id.btnCancel).performClick();
            assertTrue(dict.getFileStreamPath("custom_dictionary.txt").exists());
            assertEquals(4, DBWorker.getInstance().getCustomDictionary().wordCount);
            Dialog clear = confirm(dict, R.id.btnClearCustDict);
            assertEquals("Remove all words from \n 'Custom dictionary'?",
                    ((TextView) clear.findViewById(R.id.tvMsg)).getText().toString());
            // OK deletes custom_dictionary.txt and brings the word count to 0.
            clear.findViewById(R.id.btnOK).performClick();
            assertFalse(dict.getFileStreamPath("custom_dictionary.txt").exists());
            assertEquals(0, DBWorker.getInstance().getCustomDictionary().wordCount);

            // OK on the create-file confirmation opens the generator page with ACTION_VIEW.
            confirm(dict, R.id.btnCreateTxtFile).findViewById(R.id.btnOK).performClick();
            Intent generator = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, generator.getAction());
            assertEquals("http://www.dictionary-site.example/dictionary", generator.getDataString());
        } finally {
            server.stop(0);
        }
    }
}
