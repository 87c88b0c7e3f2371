/*
 * Launches AppActivity under Robolectric and checks what its startup leaves behind. It checks that
 * the activity registers itself as the game singleton and with Cocos2dxHelper, and that the
 * billing flag follows the stub IabHelper's setup answer. It also checks the MD5 app hash of the
 * native library, which appears later and so is polled for.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import jp.fentavan.grandsummoners_android.App;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Builds the activity from the package's launcher intent, and setup() runs it through create,
   * start and resume before it is returned.
   */
  private AppActivity launch() {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
  }

  /**
   * Polls every 10 ms for up to 5 s, failing with "timed out" once the deadline passes and the
   * condition is still false.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  @Test
  public void launchedActivityIsTheGameSingleton() {
    assertTrue(app instanceof App);
    AppActivity activity = launch();
    assertSame(activity, AppActivity.singleton);
    assertSame(activity, Cocos2dxHelper.getActivity());
  }

  @Test
  public void billingSetupSetsIabableOnlyWhenItSucceeds() {
    // m_iabable is static and would carry over from an earlier launch, so it is cleared first.
    AppActivity.m_iabable = false;
    launch();
    assertFalse(AppActivity.m_iabable);
    assertTrue(ShadowLog.getLogsForTag("jp.ne.example").get(0).msg.startsWith("**** problem setting up iab"));

    // The stub's flag is static as well; finally restores the unavailable default so later tests
    // are unaffected.
    IabHelper.setBillingAvailable(true);
    try {
      launch();
      assertTrue(AppActivity.m_iabable);
    } finally {
      IabHelper.setBillingAvailable(false);
    }
  }

  @Test
  public void appHashIsTheMd5OfTheNativeLibrary() throws Exception {
    Files.write(new File(folder.getRoot(), "libcocos2dcpp.so").toPath(), "native game".getBytes("UTF-8"));
    // Points the app at the temporary folder, so the hash is taken from the file written just
    // above.
    app.getApplicationInfo().nativeLibraryDir = folder.getRoot().getPath();
    final AppActivity activity = launch();
    await(() -> activity.m_appHash != null);
    // The expected digest of the UTF-8 bytes "native game".
    assertEquals("a8c7be0f73cf8c59aa0c44d046b3bdfb", activity.m_appHash);
  }

  @Test
  public void appHashStaysNullWithoutTheNativeLibrary() throws Exception {
    app.getApplicationInfo().nativeLibraryDir = folder.getRoot().getPath();
    AppActivity activity = launch();
    // Without the file, the failure is logged under the tag "Exception" rather than thrown;
    // waiting for that log shows the hashing attempt has finished.
    await(() -> !ShadowLog.getLogsForTag("Exception").isEmpty());
    assertTrue(ShadowLog.getLogsForTag("Exception").get(0).msg.contains("FileNotFoundException"));
    assertNull(activity.m_appHash);
  }
}
