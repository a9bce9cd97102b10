package cn.braverex.gridgis.controls;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * The Application an app declares for the map control: it keeps the instance and what the
 * control reads from it (licence path, message handler, draw semaphores, density, touch tolerance).
 */
public class App extends Application {

	private static App instance;

	/** Held for a whole map draw and for data edits. */
	public Semaphore semp = new Semaphore(1);
	/** Serialises screen composition with on-screen drawing. */
	public Semaphore semp2 = new Semaphore(1);
	public float scale = 1;
	public float pressTolerance = 20;

	private String licensePath;
	private Handler messageHandler;
	private int lastError;
	private String password;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		scale = getResources().getDisplayMetrics().density;
		pressTolerance = 20 * scale;
		licensePath = new File(getFilesDir(), "license").getPath();
		messageHandler = new Handler(Looper.getMainLooper());
	}

	public String getLicensePath() {
		return licensePath;
	}

	/** Receives 257 (licence refused, "key" = device code) and 258 (permission missing). */
	public Handler getMessageHandler() {
		return messageHandler;
	}

	public int getLastError() {
		return lastError;
	}

	public void setLastError(int error) {
		lastError = error;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVersion() {
		return "1.0";
	}
}
