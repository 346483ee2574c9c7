/*
 * Robolectric tests that start MainActivity or ProcessTextActivity the way Android does and then
 * call the host the way Dart does, reading each answer from the ChannelResult the host fills.
 * Helpers launch an activity, render the getInitialShare answer as text, write real files to
 * share, and build the name, mime and bytes map that createDocument and shareFile take. The export
 * helper plays the document picker by catching the started intent and feeding a result back, so a
 * call stays unanswered until that reply arrives.
 */
package it.galnorex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import calls.ChannelResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tuples.Couple;
import util.MapUtils;

/** The host's jobs, called as Android and Dart call them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * JUnit gives each test a new empty folder and deletes it afterwards, so files shared or picked
   * in one test never reach another.
   */
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  private static MainActivity launch(final Class<? extends MainActivity> type, final Intent intent) {
    // setup() runs create, start and resume, so the channel exists and the launch intent has been
    // handled before get() returns.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** What Dart's getInitialShare gets, a file's bytes as text. */
  private static String share(final Class<? extends MainActivity> type, final Intent intent) {
    // The value is read right after the call, so the test expects the host to answer
    // getInitialShare before call returns.
    final Map<?, ?> share = (Map<?, ?>) launch(type, intent).channel.call("getInitialShare", null).value;
    // No share prints "null", a text share the map's own toString, and a file share "name: bytes",
    // e.g. "nota.txt: testo".
    return share == null || share.get("bytes") == null
        ? String.valueOf(share) : share.get("name") + ": " + new String((byte[]) share.get("bytes"));
  }

  private Uri file(final String name, final String content) throws Exception {
    // newFile throws if the name already exists, so each name is written once per test.
    return Uri.fromFile(Files.writeString(folder.newFile(name).toPath(), content).toFile());
  }

  private static Map<String, Object> document(final String name, final String content) {
    // mapOf keeps insertion order, and getBytes uses the default charset.
    return MapUtils.mapOf(
        new Couple("name", name), new Couple("mime", "text/plain"), new Couple("bytes", content.getBytes()));
  }

  @Test
  public void everyCreationSetsUpTheChannelAndOnlyAFreshLaunchReadsTheShare() {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(
        MainActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "ciao")).setup();
    final MainActivity first = controller.get();
    // An unknown method answers notImplemented, and shareFile without a document answers an error
    // with code "galnorex".
    assertTrue(first.channel.call("noSuchMethod", null).notImplemented);
    assertEquals("galnorex", first.channel.call("shareFile", null).errorCode);
    // recreate builds a new instance from saved state; the new channel must not offer the launch
    // share a second time.
    controller.recreate();
    assertNotSame(first.channel, controller.get().channel);
    assertNull(controller.get().channel.call("getInitialShare", null).value);
  }

  @Test
  public void aShareAtLaunchIsKeptForDart() throws Exception {
    final Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "ciao");
    assertEquals("{type=text, text=ciao, returnable=false}", share(MainActivity.class, send));
    // With both text and a stream, the file wins over the text.
    send.putExtra(Intent.EXTRA_STREAM, file("nota.txt", "testo"));
    assertEquals("nota.txt: testo", share(MainActivity.class, send));
    assertEquals("a.pdf: %PDF", share(MainActivity.class, new Intent(Intent.ACTION_VIEW, file("a.pdf", "%PDF"))));
    assertEquals("null", share(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
    // Never written, so the view intent points at a missing file and Dart gets null.
    final Uri deleted = Uri.fromFile(new File(folder.getRoot(), "tolto.pdf"));
    assertEquals("null", share(MainActivity.class, new Intent(Intent.ACTION_VIEW, deleted)));
  }

  @Test
  public void selectedTextIsReturnableUnlessReadOnly() {
    final Intent selection = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "sel");
    assertEquals("{type=text, text=sel, returnable=true}", share(ProcessTextActivity.class, selection));
    // The read-only extra turns the same selection into one that Dart may not send back.
    selection.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
    assertEquals("{type=text, text=sel, returnable=false}", share(ProcessTextActivity.class, selection));
  }

  @Test
  public void aShareArrivingWhileRunningReachesDart() {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // A plain MAIN intent invokes nothing on Dart; only the later send gives one "shared" call.
    controller.newIntent(new Intent(Intent.ACTION_MAIN));
    controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "dopo"));
    assertEquals(1, controller.get().channel.invoked.size());
    assertEquals("shared", controller.get().channel.invoked.get(0).method);
  }

  /** Dart exports [content]; the picker answers [resultCode] with [picked]. */
  private static ChannelResult export(
      final MainActivity activity, final String content, final int resultCode, final File picked) {
    final ChannelResult result = activity.channel.call("createDocument", document("a.txt", content));
    final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // Nothing is answered until the picker replies, because writing needs the picked Uri.
    assertFalse(result.answered);
    // Delivers the reply to the activity's onActivityResult as the picker would.
    shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(Uri.fromFile(picked)));
    return result;
  }

  @Test
  public void createDocumentWritesThePickedFileOrAnswersNull() throws Exception {
    final MainActivity activity = launch(MainActivity.class, null);
    final File picked = folder.newFile("export.txt");
    assertEquals(Boolean.TRUE, export(activity, "una riga lunga", Activity.RESULT_OK, picked).value);
    assertEquals(Boolean.TRUE, export(activity, "corta", Activity.RESULT_OK, picked).value);
    assertNull(export(activity, "mai", Activity.RESULT_CANCELED, picked).value);
    // The longer first export is fully replaced by "corta", so writing truncates the old content;
    // the cancelled export wrote nothing.
    assertEquals("corta", Files.readString(picked.toPath()));
    // A path under a regular file cannot be opened, so the export answers the "galnorex" error.
    assertEquals("galnorex", export(activity, "x", Activity.RESULT_OK, new File(picked, "x")).errorCode);
    final ChannelResult older = activity.channel.call("createDocument", document("b.txt", "1"));
    activity.channel.call("createDocument", document("c.txt", "2"));
    // A second createDocument while one waits answers the older call with null.
    assertTrue(older.answered && older.value == null);
  }

  @Test
  public void shareFileHandsTheChooserAProviderUriThatReadsTheBytes() throws Exception {
    final MainActivity activity = launch(MainActivity.class, null);
    activity.channel.call("shareFile", document("vecchio.txt", "prima"));
    activity.channel.call("shareFile", document("a/b:c.txt", "dati"));
    // The old shared file is gone and "/" and ":" became "_", so each share clears the folder and
    // flattens the name.
    assertArrayEquals(new String[] {"a_b_c.txt"}, new File(activity.getCacheDir(), "condivisi").list());
    // The chooser carries the real send intent in EXTRA_INTENT.
    final Intent send =
        shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    // The Uri's authority and first segment come from the provider's paths meta-data that
    // FileProvider reads.
    assertEquals("content://it.galnorex.app.condivisi/condivisi/a_b_c.txt", uri.toString());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The read grant travels with the Uri in ClipData as well as in the flags.
    assertEquals(uri, send.getClipData().getItemAt(0).getUri());
    // Reading goes through the provider's openFile, proving the Uri maps back to the cached file.
    assertEquals("dati", new String(activity.getContentResolver().openInputStream(uri).readAllBytes()));
  }

  @Test
  public void copyOcrModelsCopiesEveryOnnxAssetWhoseSizeDiffers() throws Exception {
    final MainActivity activity = launch(MainActivity.class, null);
    final File models = new File(activity.getFilesDir(), "models/ocr");
    models.mkdirs();
    // The test expects det.onnx, whose size matches its bundled asset, to be left alone and
    // rec.onnx, whose size differs, to be replaced.
    Files.writeString(new File(models, "det.onnx").toPath(), "same-sz");
    Files.writeString(new File(models, "rec.onnx").toPath(), "old");
    assertEquals(models.getAbsolutePath(), activity.channel.call("copyOcrModels", null).value);
    // No other file is added, so only .onnx assets are copied.
    assertEquals(2, models.list().length);
    assertEquals("same-sz", Files.readString(new File(models, "det.onnx").toPath()));
    assertEquals("second model", Files.readString(new File(models, "rec.onnx").toPath()));
  }
}
