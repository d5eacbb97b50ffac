package com.pririria.app.DrivingLogger.api;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.media.ExifInterface;
import android.view.SurfaceView;

import com.pririria.app.DrivingLoggerCN.AppTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CameraRecoderTest extends AppTest {
	@Test
	public void pictureWithAPositionCarriesGpsExif() throws Exception {
		CameraRecoder recoder = new CameraRecoder(new SurfaceView(app).getHolder());
		recoder.takePicture(25.5, 121.25);
		// Robolectric's camera hands over no image; a phone's camera delivers a JPEG
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Camera camera = ReflectionHelpers.getField(recoder, "mCamera");
		recoder.photoCallback.onPictureTaken(jpeg.toByteArray(), camera);
		final File[] photo = new File[1];
		waitFor(() -> {
			for (String name : FileManager.getFileList(FileManager.TYPE_PHOTO)) {
				File file = FileManager.getFile(FileManager.TYPE_PHOTO, name);
				if (new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
					photo[0] = file;
			}
			return photo[0] != null;
		});
		float[] latLong = new float[2];
		new ExifInterface(photo[0].getPath()).getLatLong(latLong);
		assertEquals(25.5f, latLong[0], 1e-4);
		assertEquals(121.25f, latLong[1], 1e-4);
	}
}
