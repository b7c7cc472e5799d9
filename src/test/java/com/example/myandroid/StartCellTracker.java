package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.StandInServer;

/**
 * Starts CellTracker the way its host does: launch, the user accepts the permission request,
 * then the activity runs for a while. Prints the status lines and the files the app wrote.
 * Run with: mvn -q test -Dtest=StartCellTracker
 */
@RunWith(RobolectricTestRunner.class)
public class StartCellTracker {
	static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		ActivityController<CellTracker> controller = Robolectric.buildActivity(CellTracker.class).create();
		CellTracker activity = controller.get();
		activity.mapUrl = server.mmapUrl();
		activity.ipCheckUrl = server.ipUrl();
		shadowOf(Looper.getMainLooper()).idle(); // the map loads while the permission dialog is up
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		controller.start().postCreate(null).resume().visible();
		for (int i = 0; i < 6; i++) {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		int[] ids = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3, R.id.txt_message_4,
				R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7, R.id.txt_message_8,
				R.id.txt_message_9, R.id.txt_message_10, R.id.txt_message_11};
		for (int i = 0; i < ids.length; i++) {
			System.out.println("line " + (i + 1) + ": " + ((TextView) activity.findViewById(ids[i])).getText());
		}
		controller.pause().stop().destroy();
		File root = Environment.getExternalStorageDirectory();
		try (var files = Files.walk(root.toPath())) {
			for (File file : (Iterable<File>) files.map(java.nio.file.Path::toFile).filter(File::isFile)::iterator) {
				System.out.println("file " + root.toPath().relativize(file.toPath()) + ":");
				for (String line : Files.readAllLines(file.toPath())) System.out.println("  " + line);
			}
		}
		server.stop();
	}
}
