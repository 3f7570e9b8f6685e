/*
 * A static bridge between the Android UI and the native "emucore" library. The static initializer
 * loads that library and builds 255 one-shot vibration effects. initializeOnce sets the data
 * directory, which every path helper builds on, and then runs native initialization. The current
 * emulation activity, main activity, emulation thread and game info are shared state, set and read
 * in methods synchronized on the class. getContext prefers the emulation activity. The patch
 * helpers edit the .pnach file named by the current game info, importBIOS copies an image to
 * bios/<CRC32>.bin, and vibration work is queued on one executor thread.
 */
package xyz.calvevia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.DialogActionListener;
import app.ui.handlers.EmulationRunner;
import app.ui.handlers.LocalizedActivity;
import app.ui.handlers.PatchFile;
import app.ui.handlers.ProgressCallbackTask;
import app.ui.handlers.ProgressRunnable;
import app.ui.handlers.ProgressUpdateTask;
import app.ui.handlers.RefreshOrVibrateTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class NativeLibrary {
  public static final int DISPLAY_ALIGNMENT_TOP_OR_LEFT = 0;
  public static final int DISPLAY_ALIGNMENT_CENTER = 1;
  public static final int DISPLAY_ALIGNMENT_RIGHT_OR_BOTTOM = 2;

  public static final int PAD_VIBRATION_CAPABILITIES_NO_VIBRATION = 0;
  public static final int PAD_VIBRATION_CAPABILITIES_LARGE_SMALL_MOTORS = 1;
  public static final int PAD_VIBRATION_CAPABILITIES_SINGLE_MOTOR = 2;

  /**
   * The effects table has one entry per amplitude from 1 to 255, and amplitude n sits at index
   * n-1.
   */
  private static final int MAX_VIBRATION_INTENSITY = 255;

  public static final int LIMITER_MODE_NOMINAL = 0;
  public static final int LIMITER_MODE_TURBO = 1;
  public static final int LIMITER_MODE_SLOWMO = 2;
  public static final int LIMITER_MODE_UNLIMITED = 3;

  static {
      // The library must be loaded before any native method below is called. This initializer runs
      // on first use of the class.
      System.loadLibrary("emucore");
      mVibrationIntensityEffects = new VibrationEffect[MAX_VIBRATION_INTENSITY];
      for (int i = 0; i < MAX_VIBRATION_INTENSITY; i++) {
          // Each entry is a 1000 ms one-shot at amplitude i+1, so index 0 has amplitude 1 and
          // index 254 has amplitude 255.
          NativeLibrary.mVibrationIntensityEffects[i] = VibrationEffect.createOneShot(1000, i + 1);
      }
  }

  /**
   * Set only by initializeOnce. The path helpers pass it to Paths.get, so they need it to have
   * been set first.
   */
  private static String mDataDirectory;
  private static boolean mInitialized = false;

  private static EmulationActivity mEmulationActivity;
  private static EmulationRunner mEmulationThread;
  private static MainActivity mMainActivity;
  private static PatchFile mGameInfo;
  /**
   * Created on first use, and never replaced after that.
   */
  private static ExecutorService mVibrationExecutor;

  private static VibrationEffect[] mVibrationIntensityEffects;

  public static class InputDeviceInfo {
      public String descriptor;
      public Vibrator[] vibrators;
      /**
       * Typed as Object, and cast to VibratorManager in setManagedVibratorIntensity on Android 12
       * and later.
       */
      public Object vibratorManager;
  }

  public static boolean addPatch(String patchName, String patchData)
  {
    // The patch is headed by a comment line. For example, addPatch("X", "a=1") appends "//
    // X\na=1\n".
    String data = String.format("// %s\n%s\n", patchName, patchData);
    return appendPatches(data);
  }

  public static boolean appendPatches(String data)
  {
    // Returns false when no game info has been set by gameChanged, or when it has no pnach path.
    PatchFile patchFile = getGameInfo();
    Path pnachPath = (patchFile != null) ? patchFile.getPnachPath() : null;
    if (pnachPath == null)
      return false;

    try
    {
      byte[] patchDataBytes = Files.readAllBytes(pnachPath);
      // If reading fails, for example because the file does not exist yet, the exception is
      // ignored and data is written on its own.
      if (patchDataBytes.length > 0)
      {
        String patchDataStr = new String(patchDataBytes, StandardCharsets.UTF_8);
        // Newlines are added so the new data starts on its own line and ends with one. For
        // example, an existing "a=1" plus "b=2" gives "a=1\nb=2\n".
        if (!patchDataStr.endsWith("\n"))
          patchDataStr += "\n";

        if (!data.endsWith("\n"))
          data = patchDataStr + data + "\n";
        else
          data = patchDataStr + data;
      }
    }
    catch (Exception e)
    {
    }

    try
    {
      // Files.write replaces the whole file with the combined text.
      Files.write(pnachPath, data.getBytes(StandardCharsets.UTF_8));
      return true;
    }
    catch (Exception e)
    {
      Toast.makeText(getContext(), "Failed to save new patch data.", Toast.LENGTH_LONG).show();
      return false;
    }
  }

  public static synchronized void clearMainActivity(MainActivity activity) {
    // Clears the field only for the registered instance, so an older activity being torn down
    // cannot unset a newer one.
    if (mMainActivity == activity)
      mMainActivity = null;
  }

  private static synchronized void clearState() {
    mEmulationThread = null;
    mEmulationActivity = null;
    mGameInfo = null;
  }

  public static boolean deletePatches()
  {
    PatchFile patchFile = getGameInfo();
    Path pnachPath = (patchFile != null) ? patchFile.getPnachPath() : null;
    if (pnachPath == null)
      return false;

    File file = new File(pnachPath.toString());
    if (!file.exists())
      return false;

    return file.delete();
  }

  private static synchronized void gameChanged(String name, String path, String serial, int discCRC) {
    // A new PatchFile is built only when there is none, the name differs, or its CRC differs
    // from discCRC. Otherwise the old one is kept even if path or serial changed.
    if (mGameInfo == null || !Objects.equals(name, mGameInfo.name) || mGameInfo.crc != discCRC) {
      String cover;

      if (name != null) {
        GameListEntry entry = getGameListEntry(name);
        cover = (entry != null) ? entry.getCoverPath() : null;
      } else {
        cover = null;
      }

      mGameInfo = new PatchFile(name, path, serial, discCRC, cover);
    }
  }

  public static synchronized Context getContext() {
    // Returns null if neither activity is set.
    Context context = mEmulationActivity;
    if (context != null)
      return context;

    return mMainActivity;
  }

  public static String getDataDirectory() {
    return mDataDirectory;
  }

  public static synchronized EmulationActivity getEmulationActivity() {
    return mEmulationActivity;
  }

  public static synchronized PatchFile getGameInfo() { return mGameInfo; }

  public static String getGameSettingsPath(int discCRC) {
    // The CRC is written as 8 uppercase hex digits, so 0x1A2B gives "gamesettings/00001A2B.ini".
    return Paths.get(mDataDirectory, "gamesettings", String.format("%08X.ini", discCRC)).toAbsolutePath().toString();
  }

  /**
   * The slot is padded to 3 digits, so slot 1 gives "memcards/Mcd001.ps2".
   */
  public static String getMemoryCardPath(int slot) { return Paths.get(mDataDirectory, "memcards", String.format("Mcd%03d.ps2", slot)).toAbsolutePath().toString(); }

  public static Path getPnachPath(int discCRC) {
    return Paths.get(mDataDirectory, "cheats", String.format("%08X.pnach", discCRC)).toAbsolutePath();
  }

  public static Path getSaveStateDirectory() {
    // Unlike the other helpers, this path is not made absolute.
    return Paths.get(mDataDirectory, "sstates");
  }

  public static Path getSaveStatePath(String serial, int crc, int slot) {
    // For example, serial "ABC", crc 0xFF and slot 3 give "ABC (000000FF).03.p2s".
    return Paths.get(mDataDirectory, "sstates", String.format("%s (%08X).%02d.p2s", serial, crc, slot)).toAbsolutePath();
  }

  private static ExecutorService getVibrationExecutor() {
    // Created by the first synchronized vibration setter. The single thread then runs every
    // vibration task in the order it was submitted.
    if (mVibrationExecutor == null)
      mVibrationExecutor = Executors.newSingleThreadExecutor();

    return mVibrationExecutor;
  }

  public static synchronized boolean hasEmulationThread() {
    return mEmulationThread != null;
  }

  public static boolean importBIOS(Context context, Uri uri) {
    InputStream stream;
    try {
      stream = context.getContentResolver().openInputStream(uri);
    } catch (FileNotFoundException e) {
      Toast.makeText(context, "Failed to open BIOS image", Toast.LENGTH_LONG).show();
      return false;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The try-with-resources on the already opened stream closes it on every path.
    try (stream) {
      byte[] buf = new byte[512 * 1024];
      int len;
      while ((len = stream.read(buf)) > 0) {
        baos.write(buf, 0, len);
        // The 8 MiB limit is checked after each read of up to 512 KiB. Going over it throws into
        // the same handler, and so the same dialog, as a read error.
        if (baos.size() > 8 * 1024 * 1024)
          throw new IOException("BIOS image too large");
      }
    } catch (IOException e) {
      new AlertDialog.Builder(context)
        .setMessage(R.string.main_activity_bios_image_too_large)
        .setPositiveButton("OK", DialogActionListener.ACTION_14)
        .create().show();
      return false;
    }

    byte[] bios = baos.toByteArray();
    CRC32 crc = new CRC32();
    crc.update(bios);
    // The file name is the 8-digit hex CRC32 of the whole image, so importing the same image again
    // maps to an existing file and is rejected.
    String biosName = String.format("%08X.bin", crc.getValue());

    File destFile = new File(Paths.get(getDataDirectory(), "bios", biosName).toString());
    if (destFile.exists()) {
      Toast.makeText(context, R.string.main_activity_invalid_error, Toast.LENGTH_LONG).show();
      return false;
    }

    try (FileOutputStream outputStream = new FileOutputStream(destFile)) {
      outputStream.write(bios);
    } catch (IOException e) {
      new AlertDialog.Builder(context)
        .setMessage("Failed to write BIOS image: " + e.getMessage())
        .setPositiveButton("OK", DialogActionListener.ACTION_15)
        .create().show();
      return false;
    }

    Toast.makeText(context, String.format("%s imported", biosName), Toast.LENGTH_LONG).show();
    return true;
  }

  public static boolean importPatches(Uri uri)
  {
    // Reads at most 1 MiB. A null result is reported and nothing is appended.
    String contents = FileHelper.readStringFromUri(getContext(), uri, 1 * 1024 * 1024);
    if (contents == null)
    {
      Toast.makeText(getContext(), "Failed to read patch data for import.", Toast.LENGTH_LONG).show();
      return false;
    }

    return appendPatches(contents);
  }

  public static boolean initializeOnce(Context context) {
    // Later calls return true without doing anything, whatever context is passed.
    if (mInitialized)
      return true;

    File filesDir = context.getExternalFilesDir(null);
    // The external files directory is preferred. The internal data directory is used when the
    // external one is unavailable.
    mDataDirectory = (filesDir != null ? filesDir : context.getDataDir()).getAbsolutePath();

    String deviceName = String.format("%s %s", Build.MANUFACTURER, Build.DEVICE);
    // On failure mInitialized stays false, so the next call tries again.
    if (!initialize(context, mDataDirectory, context.getCacheDir().getAbsolutePath(), deviceName))
      return false;

    mInitialized = true;
    return true;
  }

  private static void showErrorToastOnUi(String title, String message, LocalizedActivity activity) {
    // With both title and message present, the toast shows them on two lines. A null message shows
    // nothing, even if there is a title.
    if (title != null && message != null)
      message = String.format("%s\n%s", title, message);

    if (message != null)
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  private static void cancelVibratorPairNow(Vibrator vibrator1, Vibrator vibrator2) {
    if (vibrator1 != null)
      vibrator1.cancel();

    if (vibrator2 != null)
      vibrator2.cancel();
  }

  private static void cancelVibratorNow(Vibrator vibrator) {
    vibrator.cancel();
  }

  private static void vibrateIntensityNow(Vibrator vibrator, int intensity) {
      // The intensity must be between 1 and 255, because it indexes the precomputed effects at
      // intensity-1.
      vibrator.vibrate(mVibrationIntensityEffects[intensity - 1]);
  }

  public static byte[] readPackageFile(Context context, String path) {
    try (InputStream stream = context.getAssets().open(path, AssetManager.ACCESS_STREAMING)) {
      // The size comes from available(), and the result is null if a single read returns a
      // different byte count.
      int size = stream.available();
      byte[] data = new byte[size];
      if (stream.read(data) != size)
        return null;

      return data;
    } catch (IOException e) {
      return null;
    }
  }

  public static String readPackageFileToString(Context context, String path) {
    try (InputStream stream = context.getAssets().open(path, AssetManager.ACCESS_STREAMING)) {
      char[] buffer = new char[1024];
      StringBuilder builder = new StringBuilder();
      // The text is decoded as UTF-8 in chunks of 1024 chars until the read returns no more.
      InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
      int len;
      while ((len = reader.read(buffer, 0, 1024)) > 0)
        builder.append(buffer, 0, len);

      return builder.toString();
    } catch (IOException e) {
      return null;
    }
  }

  public static synchronized void reportErrorAsync(String title, String message) {
    // Picks the activity in the same order as getContext, and does nothing when neither is set.
    LocalizedActivity activity = mEmulationActivity;
    if (activity == null)
      activity = mMainActivity;
    if (activity == null)
      return;

    // The task is posted to the chosen activity's UI thread.
    activity.runOnUiThread(new ProgressCallbackTask(title, message, activity));
  }

  /**
   * An empty button handler, reached through the public onBiosWriteErrorDismissed.
   */
  private static void ignoreBiosWriteError(DialogInterface dialog, int button) {
  }

  private static void ignoreBiosTooLarge(DialogInterface dialog, int button) {
  }

  public static synchronized void setMainActivity(MainActivity activity) { mMainActivity = activity; }

  public static synchronized void setManagedVibratorIntensity(Object manager, Vibrator vibrator0, int intensity0, Vibrator vibrator1, int intensity1)
  {
    // VibratorManager exists only from Android 12 (API S). Before that, each vibrator goes
    // separately through setVibratorIntensity.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      if (vibrator0 != null)
        setVibratorIntensity(vibrator0, intensity0);
      if (vibrator1 != null)
        setVibratorIntensity(vibrator1, intensity1);
      return;
    }

    getVibrationExecutor().submit(() -> {
      // When both intensities are 0, a ProgressUpdateTask for the pair is queued instead of
      // building a combined vibration.
      if (intensity0 == 0 && intensity1 == 0) {
        getVibrationExecutor().submit(new ProgressUpdateTask(vibrator0, vibrator1));
        return;
      }

      // Positive intensities are added to one parallel combination so they start together. A
      // vibrator given an intensity of 0 or less is cancelled instead.
      CombinedVibration.ParallelCombination vibs = CombinedVibration.startParallel();
      if (vibrator0 != null) {
        if (intensity0 > 0)
          vibs.addVibrator(vibrator0.getId(), mVibrationIntensityEffects[intensity0 - 1]);
        else
          vibrator0.cancel();
      }
      if (vibrator1 != null) {
        if (intensity1 > 0)
          vibs.addVibrator(vibrator1.getId(), mVibrationIntensityEffects[intensity1 - 1]);
        else
          vibrator1.cancel();
      }
      ((VibratorManager)manager).vibrate(vibs.combine());
    });
  }

  public static synchronized void setVibratorIntensity(Vibrator vibrator, int intensity) {
      // Intensities outside 1 to 255 queue a RefreshOrVibrateTask. Values in range queue a
      // ProgressRunnable with the intensity.
      if (intensity <= 0 || intensity > MAX_VIBRATION_INTENSITY)
        getVibrationExecutor().submit(new RefreshOrVibrateTask(vibrator));
      else
        getVibrationExecutor().submit(new ProgressRunnable(vibrator, intensity));
  }

  private static synchronized void showPauseMenu() {
    EmulationActivity activity = mEmulationActivity;
    if (activity != null) {
      // The pause menu is shown on the UI thread.
      activity.runOnUiThread(() -> {
          activity.showPauseMenu();
      });
    }
  }

  public static synchronized void startEmulationThread(EmulationActivity activity, String bootPath,
                                                       boolean useDefaultGPU, String disableExclusiveFullscreen) {
    // Recorded before the thread starts, so getContext and reportErrorAsync can already reach this
    // activity.
    mEmulationActivity = activity;

    Log.i("EmulationThread", String.format("Starting emulation thread (%s)...", bootPath));
    EmulationRunner thread = new EmulationRunner(activity, bootPath, useDefaultGPU, disableExclusiveFullscreen);
    thread.start();
    mEmulationThread = thread;
  }

  public static void stopEmulationThread() {
    // Not synchronized. The field is read once into a local, so the rest of the method works on
    // that one thread object.
    EmulationRunner thread = mEmulationThread;
    if (thread == null)
      return;

    synchronized (thread) {
      // The running flag is cleared under the thread's monitor. The native loop is then asked to
      // stop before join waits for the thread to exit.
      thread.m_running = false;
    }

    stopVMThreadLoop();

    try {
      thread.join();
    } catch (InterruptedException e) {
      // An interrupted join is only logged, and the shared state is still cleared.
      Log.i("EmulationThread", "join() interrupted: " + e.getMessage());
    }

    // Resets the emulation activity, the thread and the game info together under the class lock.
    clearState();
  }

  /**
   * Both overloads use getContext, so they rely on an activity having been registered.
   */
  public static byte[] readPackageFile(String path) { return readPackageFile(getContext(), path); }
  public static String readPackageFileToString(String path) { return readPackageFileToString(getContext(), path); }

  public static void vibrateWithIntensity(Vibrator vibrator, int intensity) { vibrateIntensityNow(vibrator, intensity); }
  public static native void addKeyedOSDMessage(String key, String message, float duration);
  public static native void addOSDMessage(String message, float duration);
  public static native void applySettings();
  public static void cancelVibrator(Vibrator vibrator) { cancelVibratorNow(vibrator); }
  /**
   * Button handlers for the BIOS import dialogs. Both do nothing.
   */
  public static void onBiosTooLargeDismissed(DialogInterface dialog, int button) { ignoreBiosTooLarge(dialog, button); }
  public static native void changeDisc(String newImage);
  public static native void changeSurface(Surface newSurface, int description, int colorSpace);
  public static native boolean createMemoryCard(String path, int sizeMB, int type);
  public static void onBiosWriteErrorDismissed(DialogInterface dialog, int button) { ignoreBiosWriteError(dialog, button); }
  public static void showErrorToast(String title, String message, LocalizedActivity activity) { showErrorToastOnUi(title, message, activity); }
  public static native MemoryCardInfo[] getAvailableMemoryCards(boolean isContextOnly);
  public static native String getBIOSDescription(String language);
  public static native String getDriverInfo();
  public static native String getFullScmVersion();
  public static native GameListEntry[] getGameListEntries();
  public static native GameListEntry getGameListEntry(String path);
  public static native HotkeyInfo[] getHotkeyInfoList();
  public static native MemoryCardInfo getMemoryCardInfo(String filename);
  public static native String[] getPadBindNames(String inputDeviceDescriptor);
  public static native int getPadVibrationCapabilities(String inputDeviceDescriptor);
  public static native String getPathForSerialAndCRC(String serial, int discCRC);
  public static native String getScmVersion();

  public static void cancelVibrators(Vibrator vibrator1, Vibrator vibrator2) { cancelVibratorPairNow(vibrator1, vibrator2); }
  public static native void handleControllerAxisEvent(int device, int axis, float value);
  public static native void handleControllerButtonEvent(int device, int button, boolean pressed);
  public static native boolean hasAnyBindingsForControllerButton(int device, int button);
  public static native boolean hasValidRenderSurface();
  private static native boolean initialize(Context context, String dataDirectory, String cacheDirectory, String deviceName);
  public static native boolean isBIOSAvailable();
  public static native boolean isVMPaused();
  public static native void loadStateSlot(int slot);
  public static native String lookupGameNameBySerial(String serial);
  public static native void pauseVM(boolean pause);
  public static native void refreshGameList(boolean isCache, AndroidProgressCallback callback);
  public static native void reloadGameSettings();
  public static native void reloadPatches();
  public static native void resetVM();
  public static native void runVMThread(Context context, String bootPath, boolean useDefaultGPU, String disableExclusiveFullscreen);
  public static native void saveStateSlot(int slot);
  public static native void setDefaultSettings(boolean bOverwrite);
  public static native void setDefaultSettingsToIni(String iniPath, boolean bOverwrite);
  public static native void setDisplayAlignment(int alignment);
  public static native void setInputDevices(InputDeviceInfo[] devices);
  public static native void setPadValue(int button, int index, float value);
  public static native void stopVMThreadLoop();
  public static native void toggleLimiterMode(int limiterMode);
  public static native void toggleSoftwareRenderer();
}
