/*
 * Declares native pipeline entry points, which the static block links by loading the pipeline
 * library at class initialization.
 */
package com.dorvator.prohdr;

public class Pipeline
{
	public native void pipelineInit(); 
	public native void pipelineReset(); 
	public native int pipelineAddPreview(byte[] data, int w, int h);
	public native void pipelineAnalyze(int[] rgbArray); 
		
	static
	{
		VGol.e("hdrdev", "LOADING PIPELINE LIBRARY");
		System.loadLibrary("pipeline");
	}
}
