/*
 * Holds the fields of an H.264 sequence parameter set as public values and derives a picture size
 * from them. calculateResolution follows the standard's cropping arithmetic: it multiplies the
 * macroblock counts by 16, doubles the map units for field coding, and subtracts the crop offsets
 * scaled by chroma-dependent crop units. calculateFrameResolution, getWidth and getHeight use a
 * width-only rule instead. That rule accepts only fewer than 50 macroblocks across and picks the
 * height from an aspect ratio test. No method changes any field, so every result depends only on
 * what was stored before the call.
 */
package com.elvenia.mobileapp.lib.codec;

import com.elvenia.mobileapp.lib.parser.ScalingMatrix;
import com.elvenia.mobileapp.lib.utilities.Size;

public class SequenceParameterSet {
	public int seq_parameter_set_id;
	public int profile_idc;

	public boolean constraint_set0_flag;
    public boolean constraint_set1_flag;
    public boolean constraint_set2_flag;
    public boolean constraint_set3_flag;
    public boolean constraint_set4_flag;
    public boolean constraint_set5_flag;

	public boolean mb_adaptive_frame_field_flag;
	public boolean direct_8x8_inference_flag;

	public boolean frame_mbs_only;
    public boolean vui_parameters_present;		
    public boolean frame_cropping_flag;
    public boolean enable_cropping;
    
    public int frame_crop_left_offset;
    public int frame_crop_right_offset;
    public int frame_crop_top_offset;
    public int frame_crop_bottom_offset;

	public int level_idc;

	public boolean separate_colour_plane_flag;
	public int log2_max_frame_num;
	public int chroma_format_idc;
	public int luma_bit_depth;
	public int chroma_bit_depth;

	public ScalingMatrix scalingMatrix = new ScalingMatrix();

	public int pic_order_cnt_type;
	public int log2_max_poc_lsb;
	public boolean delta_pic_order_always_zero;

	/**
	 * Picture size in 16-sample macroblocks; the height counts map units, which are field-pair
	 * rows when frame_mbs_only_flag is false.
	 */
	public int pic_width_in_mbs;
	public int pic_height_in_map_units;
	public boolean seq_scaling_matrix_present_flag;

	public int max_num_ref_frames;
	public boolean gaps_in_frame_num_value_allowed_flag;
	public boolean has_timing_info;
	public int timing_units_in_tick;
	public int time_scale;
	public boolean fixed_rate;
	public boolean has_bitstream_restriction_info;
	public int pixel_aspect_ratio_idc;

	public boolean mb_aff;
	public boolean frame_mbs_only_flag;
	public boolean transform_bypass;
	public boolean scaling_matrix_present;

	public SequenceParameterSet() {
		super();
	}

	/**
	 * Returns 0 x 0 when there are 50 or more macroblocks across. Example: 40 wide and 22 high
	 * gives 120 > 88, so 640 x 360; 40 and 30 gives 120 = 120, which falls to 16 * 30, so 640 x
	 * 480.
	 */
	public Size calculateFrameResolution() {
		int width = 0;
		int height = 0;

		if (pic_width_in_mbs < 50) {
			width = pic_width_in_mbs * 16;
			if ((pic_width_in_mbs * 3) > (pic_height_in_map_units * 4)) {
				height = 9 * pic_width_in_mbs;
			} else {
				height = 16 * pic_height_in_map_units;
			}
		}

		return new Size(width, height);
	}
	
	/**
	 * Calculate the resolution of the frame based on the information
	 * in the SequenceParameterSet.
	 * 
	 * @return the resolution.
	 */
	public Size calculateResolution() {
	    // Monochrome and separate-plane 4:4:4 use crop units of 1, so crop offsets count luma
	    // samples there.
	    int CropUnitX = 0, CropUnitY = 0;
	    int SubWidthC = 0, SubHeightC = 0;	    
	    
	    if(chroma_format_idc == 0 && !(separate_colour_plane_flag))
    	{
    		//MonoChrome
    		CropUnitX = SubWidthC = 1;
    		CropUnitY = SubHeightC = 1;
    	}
    	else if(chroma_format_idc == 1 && !(separate_colour_plane_flag))
    	{
    		//420
    		CropUnitX = SubWidthC = 2;
    		CropUnitY = SubHeightC = 2;
    	}
    	else if(chroma_format_idc == 2 && !(separate_colour_plane_flag))
    	{
    		//422
    		CropUnitX = SubWidthC = 2;
    		CropUnitY = SubHeightC = 1;
    	}
    	else if(chroma_format_idc == 3)
    	{
    		if(!(separate_colour_plane_flag))
    		{
    			CropUnitX = SubWidthC = 1;
    			CropUnitY = SubHeightC = 1;
    		}
    		else if(separate_colour_plane_flag) 
    		{
    			//444 separate
    			CropUnitX = SubWidthC = 1;
    			CropUnitY = SubHeightC = 1;
    		}
    	}

	    int frame_mbs_only = frame_mbs_only_flag ? 1 : 0;
	    // Field-coded streams have map units that cover two macroblock rows, so the count is
	    // doubled when frame_mbs_only_flag is false.
	    int height = pic_height_in_map_units * (2 - frame_mbs_only);

	    int crop_left = 0, crop_right = 0, crop_top = 0, crop_bottom = 0;
	    if(frame_cropping_flag)
	    {
	    	crop_left = frame_crop_left_offset;
	    	crop_right = frame_crop_right_offset;
	    	crop_top = frame_crop_top_offset;
	    	crop_bottom = frame_crop_bottom_offset;

	    }
	  
	
	    // Example, 4:2:0 progressive: 120 x 68 macroblocks with a bottom offset of 4 gives width
	    // 1920 and height 16*68 - 2*1*4 = 1080.
	    int width = 16 * pic_width_in_mbs - (crop_left + crop_right) * CropUnitX;
	    height = 16 * height -
	        CropUnitY * (2 - frame_mbs_only) * (crop_top + crop_bottom);
	    return new Size(width, height);
	}

	public int getWidth() throws RuntimeException {
		if (pic_width_in_mbs >= 50) {
			throw new RuntimeException("Unable to calculate width.");
		}
		return pic_width_in_mbs * 16;
	}
	/**
	 * Uses the same aspect test as calculateFrameResolution, but throws instead of returning 0
	 * when there are 50 or more macroblocks across.
	 */
	public int getHeight() throws RuntimeException {
		if (pic_width_in_mbs >= 50) {
			throw new RuntimeException("Unable to calculate width.");
		}
		if ((pic_width_in_mbs * 3) > (pic_height_in_map_units * 4)) {
			return 9 * pic_width_in_mbs;
		} else {
			return 16 * pic_height_in_map_units;
		}
	}

}
