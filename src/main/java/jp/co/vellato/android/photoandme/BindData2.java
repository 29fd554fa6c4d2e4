/*
 * Turns a zip package into drawing data and composes pictures from it. The zip constructor unpacks
 * the archive into a temporary directory and reads the first JSON file found there. It copies the
 * image that JSON names into the shared ContentsPath under a time-based name, builds one
 * PositionSet per entry of "second_array", and then deletes both the zip and the temporary
 * directory. The merge methods take a source bitmap, crop its centre to each set's aspect ratio
 * and warp that crop onto the set's four corners of a 640×640 canvas, with an optional color
 * filter and overlay. toJSON and createBindData2 write the same JSON shape that the constructors
 * read.
 */
package jp.co.vellato.android.photoandme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindData2 {
	/**
	 * Size of the chunk used to copy each zip entry to disk in unzip.
	 */
	private final int BUFFER_SIZE = 8192;
	
	/**
	 * Holds the "name" value from the JSON, or the file name without its extension when set
	 * through setImageFileName.
	 */
	public String title;
	/**
	 * After a zip load, this is the renamed copy in ContentsPath (millis plus the original
	 * suffix), not the image name written in the zip.
	 */
	private String fileName;

	private List<PositionSet> positionSet;
	/**
	 * Shared by all instances and must be non-null before the zip constructor runs; copied images
	 * are written into this directory.
	 */
	public static String ContentsPath = null;
	public static String ContentsDir;
	/**
	 * Only the zip constructor sets this, so it stays null for objects built from a JSONObject.
	 */
	private JSONObject mJson;

	public String getImageFileName(){
		return fileName;
	}
	

	/**
	 * Derives title by cutting at the last dot: "photo.jpg" gives "photo", while "notes" (no dot)
	 * and ".hidden" (dot at index 0) keep the whole name, so title is never empty for a non-empty
	 * name.
	 */
	public void setImageFileName(String filename){
		this.fileName = filename;
		
		int lastDotPos = filename.lastIndexOf('.');
		if( lastDotPos == -1 ){
			this.title = this.fileName;
		} else if( lastDotPos == 0 ) {
			this.title = this.fileName;
		} else {
			this.title = filename.substring(0, lastDotPos);
		}
	}


	/**
	 * Fails fast with IllegalStateException before touching the zip if ContentsPath was never set;
	 * any IOException or JSONException from loading reaches the caller.
	 */
	public BindData2(String zipFilePath) throws IOException, JSONException {
		if (ContentsPath == null)
			throw new IllegalStateException("Please set BindData2::ContentsPath");

		unzipContents(new File(zipFilePath));
	}

	@SuppressWarnings("unused")
	public BindData2(JSONObject json, String fileName) throws JSONException {
		try {
			this.title = json.getString("name");
			this.fileName = fileName;

			JSONArray array = json.getJSONArray("second_array");
			final int arraySize = array.length();
			positionSet = new ArrayList<PositionSet>(arraySize);

			for (int i = 0; i < arraySize; i++) {
				PositionSet p = new PositionSet(array.getJSONObject(i));
				positionSet.add(p);
			}
		} catch (JSONException e) {
			Log.d("hoge", e.getMessage(), e);

			throw e;
		}
	}

	private void unzipContents(File zipFile) throws IOException, JSONException {
		// The temporary directory sits beside the zip and is named with the current milliseconds,
		// e.g. "/x/1700000000000" for "/x/pkg.zip".
		File dst = new File(zipFile.getParent() + File.separator + Long.toString(System.currentTimeMillis()));

		if (dst.exists())
			dst.delete();

		dst.mkdir();
		
		try{
			unzip(zipFile, dst);

			// .jsonファイルを検出する
			File[] fileList = dst.listFiles();
			String jsonFileName = null;
			// Takes the first name in listFiles order that is not hidden and ends in ".json"; when
			// several JSON files exist, that listing order decides which one wins.
			for( int i=0; i<fileList.length; i++ ){
				String fileName = fileList[i].getName();
				if( fileName.startsWith(".")  ){			// 隠しファイルは処理しない
					// through
				}else if( !fileName.endsWith(".json") ){	// jsonで終わらないファイルは無視
					// through
				} else {
					jsonFileName = fileName;
					break;									// 最初に見つけたやつを返す
				}
			}
		
			// A package with no usable JSON file is reported as an IOException, and the finally
			// block below still cleans up.
			if( jsonFileName == null ){
				throw new IOException("Can't find json definition file name");
			}
		
			// JSON ファイルを読み込み、JSON オブジェクトを生成
			String jsonPath = dst.getAbsolutePath() + File.separator + jsonFileName;
			String jsonString = FileEx.readText(jsonPath);
		
			JSONObject json = new JSONObject(jsonString);
			this.title = json.getString("name");

			// Only the last path component of "first_file_name" is kept, which matches how unzip
			// flattens entries into one directory.
			String imageName = (new File(json.getString("first_file_name"))).getName();
			String srcImage = dst.getAbsoluteFile() + File.separator + imageName ;
			// Renames the copy to millis plus the source suffix, so "a/b.png" becomes something
			// like "1700000000123.png", which keeps repeated loads from overwriting each other.
			this.fileName = Long.toString(System.currentTimeMillis()) + "." + FileEx.getSuffix(imageName);
			String dstImage = BindData2.ContentsPath + File.separator + this.fileName;
			FileEx.copyFile(srcImage, dstImage);
			// A failed copy is only logged in debug builds; loading carries on and fileName still
			// points at the expected path.
			if( !(new File(dstImage).exists()) && AppConfig.DEBUG ){
				Log.d("photoandme", "ImageFile can't saved");
			}

			JSONArray array = json.getJSONArray("second_array");
			final int arraySize = array.length();
			positionSet = new ArrayList<PositionSet>(arraySize);

			for (int i = 0; i < arraySize; i++) {
				PositionSet p = new PositionSet(array.getJSONObject(i));
				positionSet.add(p);
			}
			
			// Kept last, so mJson is set only when every earlier step succeeded.
			this.mJson = json;
			
		}catch(JSONException e){
			if( AppConfig.DEBUG ){
				Log.d("photoandme", e.getMessage(), e);
			}
			
			throw e;
		}finally{
			// Runs on success and failure alike: the zip is consumed either way, and the unpacked
			// files are removed because only the copied image is kept.
			zipFile.delete();
			
			// 一時ディレクトリに展開したデータを削除
			if( dst != null ) deleteAllFiles(dst);
		}
	}
	
	/**
	 * Depth-first delete: children go first so that each directory is empty by the time it is
	 * deleted itself.
	 */
	private void deleteAllFiles(File dir){
		File list[] = dir.listFiles();
		for( File f : list ){
			if( f.isDirectory()){
				deleteAllFiles(f);
			} else {
				f.delete();
			}
		}
		dir.delete();
	}

	public JSONObject getJSONObject() { return mJson; }
	
	/**
	 * Returns the live list, not a copy; callers that change it change what the merge methods
	 * draw.
	 */
	public List<PositionSet> getPositionSet() {
		return positionSet;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * One target quadrilateral: four corner points plus the aspect ratio used to crop the source
	 * before warping.
	 */
	public static class PositionSet {
		/**
		 * Indexed by PositionDefinition ordinal, so the slots are LeftTop, RightTop, LeftBottom,
		 * RightBottom.
		 */
		private PointF[] pointFArray;
		private float aspectRatio;

		/**
		 * positionArray needs at least 9 values. These are the corners as x,y pairs in the order
		 * left-top, right-top, right-bottom, left-bottom, with the aspect ratio at index 8. This
		 * order differs from the storage order in pointFArray.
		 */
		private static JSONObject createJSONObject(float[] positionArray) throws JSONException {
			JSONObject position = new JSONObject();
			position.put("pos_left_top", createPointFObj(positionArray[0], positionArray[1]));
			position.put("pos_right_top", createPointFObj(positionArray[2], positionArray[3]));
			position.put("pos_right_bottom", createPointFObj(positionArray[4], positionArray[5]));
			position.put("pos_left_bottom", createPointFObj(positionArray[6], positionArray[7]));
			position.put("aspect_ration", positionArray[8]);

			return position;
		}
		
		/**
		 * Walks pointFArray in its storage order, so the keys come out in a different order from
		 * createJSONObject; JSONObject keys are looked up by name, so parsing is unaffected.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject position = new JSONObject();
			position.put("pos_left_top", createPointFObj(pointFArray[0].x, pointFArray[0].y));
			position.put("pos_right_top", createPointFObj(pointFArray[1].x, pointFArray[1].y));
			position.put("pos_left_bottom", createPointFObj(pointFArray[2].x, pointFArray[2].y));
			position.put("pos_right_bottom", createPointFObj(pointFArray[3].x, pointFArray[3].y));
			position.put("aspect_ration", aspectRatio);

			return position;
		}

		@SuppressWarnings("unused")
		public static JSONObject createPointSet(float[] array) throws JSONException {
			JSONObject ret = new JSONObject();

			ret.put("position", createJSONObject(array));

			return ret;
		}

		private static JSONObject createPointFObj(float x, float y) throws JSONException {
			JSONObject point = new JSONObject();
			point.put("x", x);
			point.put("y", y);

			return point;
		}
		
		/**
		 * The array is allocated before parsing so that parseJSONObject can fill slots by ordinal.
		 */
		public PositionSet(JSONObject json) throws JSONException {
			pointFArray = new PointF[4];

			parseJSONObject(json);
		}

		private void parseJSONObject(JSONObject json) throws JSONException {
			// The key is read as "aspect_ration", matching what both writers emit; any missing key
			// or corner throws JSONException.
			final JSONObject positionJson = json.getJSONObject("position");
			this.aspectRatio = (float) positionJson.getDouble("aspect_ration");

			{
				PointF p = new PointF();
				p.x = (float) positionJson.getJSONObject("pos_left_top").getDouble("x");
				p.y = (float) positionJson.getJSONObject("pos_left_top").getDouble("y");
				pointFArray[PositionDefinition.LeftTop.ordinal()] = p;
			}

			{
				PointF p = new PointF();
				p.x = (float) positionJson.getJSONObject("pos_left_bottom").getDouble("x");
				p.y = (float) positionJson.getJSONObject("pos_left_bottom").getDouble("y");
				pointFArray[PositionDefinition.LeftBottom.ordinal()] = p;
			}

			{
				PointF p = new PointF();
				p.x = (float) positionJson.getJSONObject("pos_right_top").getDouble("x");
				p.y = (float) positionJson.getJSONObject("pos_right_top").getDouble("y");
				pointFArray[PositionDefinition.RightTop.ordinal()] = p;
			}

			{
				PointF p = new PointF();
				p.x = (float) positionJson.getJSONObject("pos_right_bottom").getDouble("x");
				p.y = (float) positionJson.getJSONObject("pos_right_bottom").getDouble("y");
				pointFArray[PositionDefinition.RightBottom.ordinal()] = p;
			}
		}
		
		/**
		 * Returns the stored PointF itself, so changing it changes this set.
		 */
		public PointF getPositionF(PositionDefinition def) {
			return pointFArray[def.ordinal()];
		}

		public PointF[] getPositionArray(){
			return pointFArray;
		}

		public float getAspectRatio() {
			return this.aspectRatio;
		}
	}

	/**
	 * Declaration order fixes the pointFArray slots: ordinal 0..3 = LeftTop, RightTop, LeftBottom,
	 * RightBottom.
	 */
	public enum PositionDefinition {
		LeftTop, RightTop, LeftBottom, RightBottom
	}


	/**
	 * Each inner array follows the 9-value layout of createJSONObject. The image name is always
	 * name plus ".png".
	 */
	public static JSONObject createBindData2(float[][] array, String name) throws JSONException {
		JSONObject ret = new JSONObject();

		ret.put("name", name);
		ret.put("first_file_name", name + ".png");

		JSONArray jsonArray = new JSONArray();

		for (float[] positionArray : array) {
			JSONObject json = new JSONObject();
			json.put("position", PositionSet.createJSONObject(positionArray));
			jsonArray.put(json);
		}

		ret.put("second_array", jsonArray);

		return ret;
	}

	/**
	 * Mirrors createBindData2, except that first_file_name is the current fileName, so a
	 * zip-loaded object writes its renamed copy.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();

		ret.put("name", this.title);
		ret.put("first_file_name", this.fileName);

		JSONArray jsonArray = new JSONArray();

		for (PositionSet p : this.getPositionSet()) {
			JSONObject json = new JSONObject();
			json.put("position", p.toJSON());
			jsonArray.put(json);
		}

		ret.put("second_array", jsonArray);

		return ret;
	}

	/**
	 * Every entry is written as dstDir plus the entry's last name component, so "img/a.png" lands
	 * as dstDir/a.png and same-named entries in different folders overwrite each other.
	 */
	private void unzip(File zipFile, File dstDir) throws IOException {
		FileInputStream fi = null;
		ZipInputStream in = null;
		
		try {
			fi = new FileInputStream(zipFile);
			in = new ZipInputStream(fi);
			ZipEntry e;
			byte byteBuffer[] = new byte[BUFFER_SIZE];

			while ((e = in.getNextEntry()) != null) {
				File f = new File(dstDir + File.separator + e.getName());
				FileOutputStream os = new FileOutputStream(dstDir + File.separator + f.getName());
				try {
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies exactly one entry before getNextEntry moves on.
					while (true) {
						int byteRead = in.read(byteBuffer);
						if (byteRead == -1) {
							break;
						}
						os.write(byteBuffer, 0, byteRead);
					}
					os.flush();
				} finally {
					os.close();
				}
			}
		}finally{
			// The zip stream is closed before the file stream it wraps.
			if( in != null ) in.close();
			if( fi != null ) fi.close();
		}
		
		System.gc();
	}
	
	/**
	 * Values accepted by getColorMatrix and the merge methods; ORIGINAL means no color filter is
	 * set.
	 */
	public static final int COLOR_MODE_ORIGINAL = 0;
	public static final int COLOR_MODE_GRAYSCALE = 1;
	public static final int COLOR_MODE_SEPIA = 2;
	public static final int COLOR_MODE_REVERSE = 3;
	
	/**
	 * Draws a dark rounded 50×20 badge at x 5–55, y 615–635 of the 640×640 canvas; the text is
	 * centred at x=30, the badge's midpoint, with its baseline at y=630.
	 */
	private void drawBanner(Canvas canvas){
		Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
		paintRect.setColor(Color.DKGRAY);
		paintRect.setStyle(Paint.Style.FILL_AND_STROKE);
		RectF rect = new RectF();
		rect.top=615.0f;
		rect.left=5.0f;
		rect.bottom=635.0f;
		rect.right=55.0f;
		canvas.drawRoundRect(rect, 10.0f, 10.0f, paintRect);
		
		// 現在はSODAの文字を表示
		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
		paintText.setTextSize(15.0f);
		paintText.setColor(Color.WHITE);
		paintText.setFakeBoldText(true);
		paintText.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("SODA", 30.0f, 630.0f, paintText);
	}
	
	/**
	 * 画像をマージする。
	 */
	public synchronized Bitmap mergePics(Bitmap bitmapSurface, Bitmap overlay, int colorMode, boolean drawBanner) {
		final int resultPicWidth = 640;
		final int resultPicHeight = 640;
		
		Bitmap bitmapMerged = null;
		if (bitmapSurface != null) {
			bitmapMerged = Bitmap.createBitmap(resultPicWidth, resultPicHeight, Bitmap.Config.RGB_565); 
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Canvas canvas = new Canvas(bitmapMerged);
			List<PositionSet> positionSet = getPositionSet(); 
			
			// オリジナル画像が選択された場合は何もしない
			if( colorMode != COLOR_MODE_ORIGINAL ){
				ColorMatrix cm = getColorMatrix(colorMode);
				paint.setColorFilter(new ColorMatrixColorFilter(cm));
			}
			
			for (PositionSet positions : positionSet) {
				float ratio = positions.getAspectRatio();
				Point cutPoint = new Point();
				Point startPoint = new Point();
	
				int surfaceWidth = bitmapSurface.getWidth();
				int surfaceHeight = bitmapSurface.getHeight();
				// Crops the largest centred region with width/height = ratio. Source 1000×800 with
				// ratio 0.75 gives a cut of 750×800 starting at (125,0); with ratio 1.5 it gives
				// 1000×533 starting at (0,133).
				if (ratio < 1.0f) {
					cutPoint.set((int) (surfaceWidth * ratio), surfaceHeight);
					startPoint.set((surfaceWidth - cutPoint.x) / 2, 0);
				} else {
					cutPoint.set(surfaceWidth, (int) (surfaceHeight / ratio));
					startPoint.set(0, (surfaceHeight - cutPoint.y) / 2);
				} 
				
	
				Bitmap bitmapDraw = Bitmap.createBitmap(bitmapSurface, startPoint.x, startPoint.y, cutPoint.x, cutPoint.y);
	
				float src[] = new float[8]; 
				{
					// The corners are the last pixel coordinates (width-1, height-1), listed
					// clockwise from the top-left.
					float right = bitmapDraw.getWidth() - 1;
					float bottom = bitmapDraw.getHeight() - 1;
					int i = 0;
	
					src[i++] = 0;
					src[i++] = 0;
	
					src[i++] = right;
					src[i++] = 0;
	
					src[i++] = right;
					src[i++] = bottom;
	
					src[i++] = 0;
					src[i++] = bottom;
				}
	
				float[] dst = new float[8];
				{
					int i = 0;
	
					// The order must match src (LT, RT, RB, LB) so that each source corner maps
					// onto its target corner; storage order in pointFArray differs.
					dst[i++] = positions.getPositionF(PositionDefinition.LeftTop).x;
					dst[i++] = positions.getPositionF(PositionDefinition.LeftTop).y;
					dst[i++] = positions.getPositionF(PositionDefinition.RightTop).x;
					dst[i++] = positions.getPositionF(PositionDefinition.RightTop).y;
					dst[i++] = positions.getPositionF(PositionDefinition.RightBottom).x;
					dst[i++] = positions.getPositionF(PositionDefinition.RightBottom).y;
					dst[i++] = positions.getPositionF(PositionDefinition.LeftBottom).x;
					dst[i++] = positions.getPositionF(PositionDefinition.LeftBottom).y;
				}
	
				Matrix matrix = new Matrix();
				// Four point pairs give a full perspective mapping, so the rectangle can become
				// any quadrilateral.
				matrix.setPolyToPoly(src, 0, dst, 0, 4);
	
				canvas.drawBitmap(bitmapDraw, matrix, paint);
			}
	
			System.gc();
	
			if (overlay != null) {
				// The same paint is used, so the overlay is also passed through the selected color
				// filter.
				canvas.drawBitmap(overlay, 0, 0, paint);
			}
			
			if( drawBanner ){
				drawBanner(canvas);
			}
		}
		return bitmapMerged;
	}

	/**
	 * Like mergePics but without a banner; isSurfaceFront chooses whether the overlay is drawn
	 * before the warped crops (crops in front) or after them.
	 */
	public synchronized Bitmap mergeDebugAllPics(Bitmap bitmapSurface, Bitmap overlay, int colorMode, boolean isSurfaceFront) {
		
		final int resultPicWidth = 640;
		final int resultPicHeight = 640;
		
		Bitmap bitmapMerged = null;
		
		if (bitmapSurface != null) {
			bitmapMerged = Bitmap.createBitmap(resultPicWidth, resultPicHeight, Bitmap.Config.RGB_565); 
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Canvas canvas = new Canvas(bitmapMerged);
			List<PositionSet> positionSet = getPositionSet();
			
			// オリジナル画像が選択されているの場合は何もしない
			if( colorMode != COLOR_MODE_ORIGINAL ) {
				ColorMatrix cm = getColorMatrix(colorMode);
				paint.setColorFilter(new ColorMatrixColorFilter(cm));
			}

			if (isSurfaceFront) {
				if (overlay != null) {
					canvas.drawBitmap(overlay, 0, 0, paint);
				}
			}

			for (PositionSet positions : positionSet) {
				float ratio = positions.getAspectRatio();
				Point cutPoint = new Point();
				Point startPoint = new Point();

				int surfaceWidth = bitmapSurface.getWidth();
				int surfaceHeight = bitmapSurface.getHeight();
				if (ratio < 1.0f) {
					cutPoint.set((int) (surfaceWidth * ratio), surfaceHeight);
					startPoint.set((surfaceWidth - cutPoint.x) / 2, 0);
				} else {
					cutPoint.set(surfaceWidth, (int) (surfaceHeight / ratio));
					startPoint.set(0, (surfaceHeight - cutPoint.y) / 2);
				} 

				Bitmap bitmapDraw = Bitmap.createBitmap(bitmapSurface, startPoint.x, startPoint.y, cutPoint.x, cutPoint.y);

				float src[] = new float[8]; 
				{
					float right = bitmapDraw.getWidth() - 1;
					float bottom = bitmapDraw.getHeight() - 1;
					int i = 0;

					src[i++] = 0;
					src[i++] = 0;

					src[i++] = right;
					src[i++] = 0;

					src[i++] = right;
					src[i++] = bottom;

					src[i++] = 0;
					src[i++] = bottom;
				}

				float[] dst = new float[8];
				{
					int i = 0;

					dst[i++] = positions.getPositionF(PositionDefinition.LeftTop).x;
					dst[i++] = positions.getPositionF(PositionDefinition.LeftTop).y;
					dst[i++] = positions.getPositionF(PositionDefinition.RightTop).x;
					dst[i++] = positions.getPositionF(PositionDefinition.RightTop).y;
					dst[i++] = positions.getPositionF(PositionDefinition.RightBottom).x;
					dst[i++] = positions.getPositionF(PositionDefinition.RightBottom).y;
					dst[i++] = positions.getPositionF(PositionDefinition.LeftBottom).x;
					dst[i++] = positions.getPositionF(PositionDefinition.LeftBottom).y;
				}

				Matrix matrix = new Matrix();
				matrix.setPolyToPoly(src, 0, dst, 0, 4);

				canvas.drawBitmap(bitmapDraw, matrix, paint);
				canvas.drawBitmap(bitmapDraw, matrix, paint);
			}

			System.gc();

			if (!isSurfaceFront) {
				if (overlay != null) {
					canvas.drawBitmap(overlay, 0, 0, paint);
				}
			}
		}
		return bitmapMerged;
	}

	/**
	 * Renders only the set at positionSetIndex. An index outside 0..size-1 is logged and returns
	 * null before the source is checked; isSurfaceFront chooses the overlay/crop drawing order as
	 * in mergeDebugAllPics.
	 */
	public synchronized Bitmap mergeDebugPics(Bitmap bitmapSurface, Bitmap overlay, int colorMode, int positionSetIndex, boolean isSurfaceFront) {
		final int resultPicWidth = 640;
		final int resultPicHeight = 640;
		
		Bitmap bitmapMerged = null;
		
		if ( positionSetIndex >= 0 && positionSetIndex < positionSet.size() ) {
			if (bitmapSurface != null) {
				bitmapMerged = Bitmap.createBitmap(resultPicWidth, resultPicHeight, Bitmap.Config.RGB_565); 
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				Canvas canvas = new Canvas(bitmapMerged);
				List<PositionSet> positionSet = getPositionSet(); 
				
				if( colorMode != COLOR_MODE_ORIGINAL ) {
					ColorMatrix cm = getColorMatrix(colorMode);
					paint.setColorFilter(new ColorMatrixColorFilter(cm));
				}

				PositionSet positions = positionSet.get(positionSetIndex);
				float ratio = positions.getAspectRatio();
				Point cutPoint = new Point();
				Point startPoint = new Point();

				int surfaceWidth = bitmapSurface.getWidth();
				int surfaceHeight = bitmapSurface.getHeight();
				if (ratio < 1.0f) {
					cutPoint.set((int) (surfaceWidth * ratio), surfaceHeight);
					startPoint.set((surfaceWidth - cutPoint.x) / 2, 0);
				} else {
					cutPoint.set(surfaceWidth, (int) (surfaceHeight / ratio));
					startPoint.set(0, (surfaceHeight - cutPoint.y) / 2);
				} 

				Bitmap bitmapDraw = Bitmap.createBitmap(bitmapSurface, startPoint.x, startPoint.y, cutPoint.x, cutPoint.y);

				float src[] = new float[8]; 
				{
					float right = bitmapDraw.getWidth() - 1;
					float bottom = bitmapDraw.getHeight() - 1;
					int i = 0;

					src[i++] = 0;
					src[i++] = 0;

					src[i++] = right;
					src[i++] = 0;

					src[i++] = right;
					src[i++] = bottom;

					src[i++] = 0;
					src[i++] = bottom;
				}

				float[] dst = new float[8];
				{
					int i = 0;

					dst[i++] = positions.getPositionF(PositionDefinition.LeftTop).x;
					dst[i++] = positions.getPositionF(PositionDefinition.LeftTop).y;
					dst[i++] = positions.getPositionF(PositionDefinition.RightTop).x;
					dst[i++] = positions.getPositionF(PositionDefinition.RightTop).y;
					dst[i++] = positions.getPositionF(PositionDefinition.RightBottom).x;
					dst[i++] = positions.getPositionF(PositionDefinition.RightBottom).y;
					dst[i++] = positions.getPositionF(PositionDefinition.LeftBottom).x;
					dst[i++] = positions.getPositionF(PositionDefinition.LeftBottom).y;
				}

				Matrix matrix = new Matrix();
				matrix.setPolyToPoly(src, 0, dst, 0, 4);

				System.gc();
				if (isSurfaceFront) {
					if (overlay != null) {
						canvas.drawBitmap(overlay, 0, 0, paint);
					}
					canvas.drawBitmap(bitmapDraw, matrix, paint);
				} else {
					canvas.drawBitmap(bitmapDraw, matrix, paint);
					if (overlay != null) {
						canvas.drawBitmap(overlay, 0, 0, paint);
					}
				}
			}
		} else {
			Logger.d("Position index is Illegal index");
		}
		return bitmapMerged;
	}


	/**
	 * Returns null for ORIGINAL, so callers must check the mode first, as the merge methods do; an
	 * unknown mode returns the identity matrix from new ColorMatrix(). Each matrix row is R,G,B,A
	 * weights plus an offset.
	 */
	public ColorMatrix getColorMatrix(int colorMode) {
		ColorMatrix cm = new ColorMatrix();

		switch( colorMode ){
			case COLOR_MODE_ORIGINAL:
				cm = null;
				break;
			// Every output channel gets the same weighted sum (weights add to about 1), so R=G=B;
			// pure red 255 becomes about 76 in each channel.
			case COLOR_MODE_GRAYSCALE:
				// グレースケール
				cm.set(new float[] { 
						0.298912f, 0.586611f, 0.114478f, 0, 0, 
						0.298912f, 0.586611f, 0.114478f, 0, 0, 
						0.298912f, 0.586611f, 0.114478f, 0, 0, 
						0, 0, 0, 1, 0 
						});
				break;
				
			// Scales the channels by 0.9, 0.7 and 0.4, so white (255,255,255) becomes about
			// (229,178,102); alpha is unchanged.
			case COLOR_MODE_SEPIA:
				// セピア調
				cm.set(new float[] {
						0.9f, 0, 0, 0, 0, 
						0, 0.7f, 0, 0, 0, 
						0, 0, 0.4f, 0, 0, 
						0, 0, 0, 1, 0 });
				break;
				
			// Computes 255 minus each channel, e.g. 200 becomes 55, and leaves alpha as it is.
			case COLOR_MODE_REVERSE:
				// ネガ(色反転)
				cm.set(new float[] { 
						-1, 0, 0, 0, 255, 
						0, -1, 0, 0, 255, 
						0, 0, -1, 0, 255, 
						0, 0, 0, 1, 0 
						});
				break;
		}
		
		return cm;
	}
}
