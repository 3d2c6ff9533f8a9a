/*
 * Picks camera video sizes for recording. getRealSizez keeps sizes whose shape matches the screen,
 * getSizez keeps near 16:9 sizes no taller than 720, getPSizes picks one size per preferred height
 * category, and findBestSize takes the tallest size in a list. None of these change the camera
 * parameters.
 */
package uk.co.ee.soldatia.helpers.camera_utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import uk.co.ee.soldatia.helpers.DimensionsHandler;

public class VideoSizeHelper
{
	// Preferred sizes in order of preference (first is the best)
	private static int[][] pSizez = {{1280, 720}, {800, 480}, {640, 360}, {426, 240}};
	private static double sixteenNineRatio = 16d / 9d;
	
	/**
	 * Compares height/width of the screen and of each size within 0.15: with a screen 1080 high
	 * and 1920 wide (0.5625), 1280x720 matches and 640x480 (0.75) does not. Results come out in
	 * reverse of the reported order.
	 */
	public static List<Camera.Size> getRealSizez(Context context, Camera camera)
	{
		List<Camera.Size> realSizez = new ArrayList<Camera.Size>();
		List<Camera.Size> allSizez = getSupportedVideoSizes(camera.getParameters()); 
		
		Double aspectRatio = Double.valueOf(DimensionsHandler.getScreenHeightPixels(context)) / Double.valueOf(DimensionsHandler.getScreenWidthPixels(context));
		for (int i=allSizez.size() - 1; i>=0; i--)
		{
			Double tmpRatio = Double.valueOf(allSizez.get(i).height) / allSizez.get(i).width;
			if (Math.abs(aspectRatio - tmpRatio) < 0.15)
			{
				realSizez.add(allSizez.get(i));
			}
		}		
		return realSizez;
	}
	
	/**
	 * Returns the first size with the greatest height; ties keep the earlier one, and an empty
	 * list throws.
	 */
	public static Camera.Size findBestSize(List<Camera.Size> sizes)
	{
		int hightest = 0;
		int position = 0;
		
		for (int i=0; i<sizes.size(); i++)
		{
			Camera.Size current = sizes.get(i);
			if (current.height > hightest)
			{
				hightest = current.height;
				position = i;
			}
		}
		
		return sizes.get(position);
	}
	
	@SuppressLint("NewApi")
	public static List<Camera.Size> getSizez(Camera camera)
	{
		List<Camera.Size> result = new ArrayList<Camera.Size>();
		List<Camera.Size> allSizes = getSupportedVideoSizes(camera.getParameters()); 
		
		for (Camera.Size size : allSizes)
		{
			if (size.height <= 720)
			{
				// 854x480 gives about 1.779, within 0.01 of 16/9, so it is kept; 800x480 gives
				// about 1.667 and is dropped.
				Double tmpRatio = Double.valueOf(size.width) / size.height;
				double difference = tmpRatio - sixteenNineRatio;
				if (Math.abs(difference) < 0.01)
				{
					result.add(size);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Output follows pSizez order, leaving out categories with no match, so the first entry is the
	 * most preferred size available.
	 */
	@SuppressLint("NewApi")
	public static List<Camera.Size> getPSizes(List<Camera.Size> allSizes)
	{
		List<Camera.Size> result = new ArrayList<Camera.Size>();
		Camera.Size bestCandidate;
		
		for (int[] pSize : pSizez)
		{
			bestCandidate = findBestPSizeOfCategory(allSizes, pSize);
			if (bestCandidate != null)
			{
				result.add(bestCandidate);
			}
		}
		
		return result;
	}
	
	/**
	 * Only exact height matches qualify; among them the width nearest the target wins, the earlier
	 * one on ties. For {800, 480}, 720x480 differs by 80 and 854x480 by 54, so 854x480 is chosen.
	 */
	@SuppressLint("NewApi")
	private static Camera.Size findBestPSizeOfCategory(List<Camera.Size> allSizez, int[] pSize)
	{
		List<Camera.Size> candidates = new ArrayList<Camera.Size>();
		for (Camera.Size size : allSizez)
		{
			if (size.height == pSize[1])
			{
				candidates.add(size);
			}
		}
		
		if (candidates.size() == 0)
		{
			return null;
		}
		else
		{
			int[] widthDifferences = new int[candidates.size()];
			for (int i=0; i<candidates.size(); i++)
			{
				widthDifferences[i] = Math.abs(candidates.get(i).width - pSize[0]);
			}
			
			int bestDifference = Integer.MAX_VALUE;
			int bestPosition = 0;
			for (int i=0; i<widthDifferences.length; i++)
			{
				if (widthDifferences[i] < bestDifference)
				{
					bestDifference = widthDifferences[i];
					bestPosition = i;
				}
			}
			
			return candidates.get(bestPosition);
		}
	}

	// Falls back to preview sizes when no separate video sizes are reported
	public static List<Camera.Size> getSupportedVideoSizes(Camera.Parameters params)
	{
		return params.getSupportedVideoSizes()!=null ? params.getSupportedVideoSizes() : params.getSupportedPreviewSizes();
	}
}
