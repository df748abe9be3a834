/*
 * Provides small file and asset helpers: makeDir creates a directory tree only when nothing exists
 * at the path, and two overloads decode a nine-patch PNG from the app's assets into a
 * NinePatchDrawable. The asset loaders return null for a null context, an empty name or any read
 * or decode error, and close any stream they opened in a finally block. The folder overload first
 * lists the folder and opens the file only when its name is in that listing.
 */
package com.huawei.hiad.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class JuAdFileHelper {

	/**
	 * @description 创建路径
	 * @param dirPath 路径
	 * @return boolean 是否创建成功
	 */
	public static boolean makeDir(String dirPath) {
		// Starts true so that an existing path counts as success; only a call to mkdirs can make
		// it false.
		boolean isComplete = true;
		File file = new File(dirPath);
		if (!isFileExist(file)) {
			isComplete = file.mkdirs();
		}

		return isComplete;
	}

	/**
	 * 
	 * @param file 文件对象
	 * @return boolean 文件是否存在
	 */
	public static boolean isFileExist(File file) {
		boolean isExist = false;
		// A null file counts as not existing rather than throwing.
		if (file != null && file.exists()) {
			isExist = true;
		}
		return isExist;
	}

	/**
	 * 从assets中加载.9图
	 * @param context 上下文
	 * @param bgName .9背景图片名称
	 */
	public static final NinePatchDrawable getImageFromAssetFile(Context context, String bgName) {
		NinePatchDrawable npd = null;
		if (context == null || context.getAssets() == null)
			return npd;
		if (TextUtils.isEmpty(bgName))
			return npd;
		// bgName is an asset-relative path, in the same form as "juad_img/juad_close.9.png" in
		// JuAdUtil.
		AssetManager am = context.getAssets();
		InputStream is = null;
		try {
			is = am.open(bgName);
			Bitmap bm = BitmapFactory.decodeStream(is);
			byte[] chunk = bm.getNinePatchChunk();
			NinePatch.isNinePatchChunk(chunk);
			// The empty Rect gives zero padding, and the null source name leaves the drawable
			// unnamed.
			npd = new NinePatchDrawable(bm, chunk, new Rect(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return npd;
	}

	/**
	 * 从assets中加载.9图
	 * 
	 * @param context 上下文
	 * @param dirName 存放.9图文件的文件夹名称
	 * @param bgName .9图文件名称
	 */
	public static final NinePatchDrawable getImageFromAssetFile(Context context, String dirName, String bgName) {

		NinePatchDrawable npd = null;
		if (context == null || context.getAssets() == null)
			return npd;
		if (TextUtils.isEmpty(bgName))
			return npd;
		// A null folder is treated as the assets root, which list accepts as "".
		if (dirName == null)
			dirName = "";
		AssetManager am = context.getAssets();
		String[] nameList = null;

		try {
			// list gives bare names inside the folder, not paths, so each one is compared to
			// bgName directly.
			nameList = am.list(dirName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int numFiles = nameList.length;

		for (int i = 0; i < numFiles; i++) {
			String fileName = nameList[i];
			if (fileName.equals(bgName)) {
				InputStream is = null;
				// A root-level file is opened by its bare name; otherwise the parts are joined, so
				// dirName "juad_img" and bgName "big_off.png" open "juad_img/big_off.png".
				try {
					is = am.open(dirName.length() == 0 ? bgName : dirName + File.separator + bgName);
					Bitmap bm = BitmapFactory.decodeStream(is);
					byte[] chunk = bm.getNinePatchChunk();
					NinePatch.isNinePatchChunk(chunk);
					npd = new NinePatchDrawable(bm, chunk, new Rect(), null);
				} catch (Exception e) {
					e.printStackTrace();
					// On a read or decode failure the loop moves to the next name; since names
					// are unique the result stays null.
					continue;
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				// Stops after the first successful decode, since a listing holds each name only
				// once.
				break;
			}
		}
		return npd;
	}
}
