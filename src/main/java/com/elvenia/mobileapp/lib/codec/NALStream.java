/*
 * Reads an H.264 NAL unit as a bit stream, most significant bit first, with index and endIndex
 * counted in bits. next_bits peeks at bits without moving, read_bits and read_bit consume them,
 * and ue and se decode Exp-Golomb codes on top of them. ParseSequenceParameterSet uses these
 * readers to fill a SequenceParameterSet from a payload whose first byte is the NAL header,
 * stopping after the frame-cropping fields.
 */
package com.elvenia.mobileapp.lib.codec;

import com.elvenia.mobileapp.lib.parser.ScalingList;

public class NALStream  { 
    int index = 0; 
    int endIndex = 0; 
    byte[] data;
    
    private static final boolean DEBUG = false;

    /**
     * maskLeftBits[n] keeps the top n bits of a byte, maskRightBits[n] the low n bits.
     */
    int[] maskLeftBits = {0, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF}; 
    int[] maskRightBits = {0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F, 0x7F, 0xFF}; 
    int[] maskBit = {0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1}; 

    /**
     * Right shift that moves bit position p, counted from the most significant bit, down to bit 0.
     */
    int[] shiftBit = {7, 6, 5, 4, 3, 2, 1, 0};
    
    public NALStream(byte[] nal) {
        data = nal;
        endIndex = nal.length * 8;
    }

    private int toByte(int i) {
        return i >> 3;
    }

    private int toBit(int i) {
        return i & 0x7;
    }

    public void setIndex(int idx) { 
        index = idx; 
    }
    
    public int u(int n) {
        return read_bits(n);
    }
    
    int remaining() {
        return endIndex - index;
    }

    /**
     * Returns 0 for a non-positive n or when fewer than n bits remain, so a short stream reads as
     * zeros; for index 5 and n 6, the low 3 bits of byte 0 are shifted left 3, then the top 3 bits
     * of byte 1 (mask 0xE0, shift 5) fill the rest.
     */
    public int next_bits(int n) {

        if (n <= 0 || remaining() < n) {
            return 0;
        }
        
        int retval = 0;
        int nBytes0 = toByte(index);
        int nBytesN = toByte(index + n - 1);
        int rBits0 = toBit(index);
        int rBitsN = toBit(index + n - 1);
        
        if (nBytes0 == nBytesN) {
            // same byte
            // extract bits
            int offset = shiftBit[rBitsN];
            // Adding 256 turns a signed byte into 0..255 before shifting; for index 2 and n 3,
            // this shifts right by 3 and keeps 3 bits with 0x7.
            int d = ((data[nBytes0] >= 0) ? data[nBytes0]: (data[nBytes0] + 256)) >> offset;
            int nBits = rBitsN - rBits0 + 1;
            int mask = maskRightBits[nBits];
            d = d & mask;
            retval |= d;
        }
        else {
            // first byte
            int nBits = 7 - rBits0 + 1;
            int d = (data[nBytes0] >= 0) ? data[nBytes0]: (data[nBytes0] + 256);
            int mask = maskRightBits[nBits];
            d = d & mask;
            retval = d;
            
            // inner bytes
            for (int i=nBytes0+1;i<nBytesN;i++) {
                d = (data[i] >= 0) ? data[i]: (data[i] + 256);
                retval = retval << 8;
                retval |= d;
            }
            
            // last byte
            nBits = rBitsN + 1;
            retval = retval << nBits;
            mask = maskLeftBits[nBits];
            int offset = shiftBit[rBitsN];
            d = (((data[nBytesN] >= 0) ? data[nBytesN]: (data[nBytesN] + 256)) & mask) >> offset;
            retval |= d;
        }
        
        return retval;
    }
    
    public int read_bits(int n) {
        int v = next_bits(n);
        // The index advances by n even when next_bits returned 0 for lack of data, so it can pass
        // endIndex and make remaining negative.
        index += n;
        return v;
    }

    public boolean read_bit() {
        boolean v = next_bits(1) != 0;
        index++;
        return v;
    }

    /**
     * Exp-Golomb: count zeros up to the first 1, then read that many bits; bits 00101 give 2 zeros
     * and value 1, so v = 3 + 1 = 4, while a lone 1 gives 0.
     */
    public int ue() {
        int v = 0;
        int leadingZeroBits = leadingZeroBits();
        if (leadingZeroBits > 0) {
            int nextBits = read_bits(leadingZeroBits);
            v = (1 << leadingZeroBits) - 1 + nextBits;
        }
        return v;
    }

    private int leadingZeroBits() {
        int i = 0;
        int b = read_bits(1);
        // Also stops at the end of the data, so a truncated code yields a count rather than
        // looping forever.
        while (b == 0 && remaining() > 0) {
            i++;
            b = read_bits(1);
        }
        return i;
    }


    /**
     * Maps ue values 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
     */
    public int se() {
        int v = ue();
        int result = 0;
        if ((v & 0x01) != 0) {
            result = (v + 1) / 2;
        }
        else {
            result = -(v / 2);
        }
        return result;
    }
    
     private static void readScalingListMatrix(NALStream ns, SequenceParameterSet sps) {
        // Eight list flags, or twelve when chroma_format_idc is 3; indices 0 to 5 are 4x4 lists of
        // 16 coefficients, and the rest are 8x8 lists of 64 stored from index 0 of ScalingList8x8.
        for (int i = 0; i < ((sps.chroma_format_idc != 3) ? 8 : 12); i++)
            if (ns.read_bit()) {
                // Both arrays are allocated at the first present list, so a matrix with no present
                // lists leaves them null.
                if (sps.scalingMatrix.ScalingList4x4 == null) {
                    sps.scalingMatrix.ScalingList4x4 = new ScalingList[8];
                    sps.scalingMatrix.ScalingList8x8 = new ScalingList[8];
                }
                if (i < 6)
                    sps.scalingMatrix.ScalingList4x4[i] = ScalingList.read(ns, 16);
                else
                    sps.scalingMatrix.ScalingList8x8[i - 6] = ScalingList.read(ns, 64);
            }
    }
    
    public static SequenceParameterSet ParseSequenceParameterSet(NALStream ns) {
        // Starting at bit 8 skips the one-byte NAL header.
        ns.setIndex(8);

        SequenceParameterSet sps = new SequenceParameterSet();
        
        sps.profile_idc = ns.u(8);
    
        sps.constraint_set0_flag = ns.read_bit();
        sps.constraint_set1_flag = ns.read_bit();
        sps.constraint_set2_flag = ns.read_bit();
        sps.constraint_set3_flag = ns.read_bit();
        sps.constraint_set4_flag = ns.read_bit();
        sps.constraint_set5_flag = ns.read_bit();
        // Skips the two reserved bits after the six constraint flags.
        ns.u(2);

        sps.level_idc = ns.u(8);

        sps.seq_parameter_set_id = ns.ue();
        
        // These profiles carry chroma format, bit depth and scaling matrix fields; all others take
        // the 4:2:0, 8-bit defaults below.
        if (sps.profile_idc == 100 || sps.profile_idc == 110 || sps.profile_idc == 122 || sps.profile_idc == 244 
                || sps.profile_idc == 44 || sps.profile_idc == 83 || sps.profile_idc == 86 || sps.profile_idc == 118 || sps.profile_idc == 128
                || sps.profile_idc == 138 || sps.profile_idc == 139 || sps.profile_idc == 134 || sps.profile_idc == 135) {
            sps.chroma_format_idc = ns.ue();
            if (DEBUG) 
                System.out.println("chroma_format_idc" + sps.chroma_format_idc); 
            
            if (sps.chroma_format_idc == 3)
                sps.separate_colour_plane_flag = ns.read_bit();
            sps.luma_bit_depth = ns.ue() + 8;
            sps.chroma_bit_depth = ns.ue() + 8;
            sps.transform_bypass = ns.read_bit();
            sps.seq_scaling_matrix_present_flag = ns.read_bit();
            
            if (sps.seq_scaling_matrix_present_flag) 
                readScalingListMatrix(ns, sps);
        } 
        else {
            sps.scaling_matrix_present = false;
            sps.chroma_format_idc = 1;
            sps.luma_bit_depth = 8;
            sps.chroma_bit_depth = 8;
        }
           
        sps.log2_max_frame_num = ns.ue() + 4;
        sps.pic_order_cnt_type = ns.ue();
            
        // Picture-order fields are read only to keep the bit position and are then discarded; type
        // 2 has none.
        switch (sps.pic_order_cnt_type) {
        case 0:
            ns.ue();
            break;
        case 1:
            ns.read_bit();
            ns.se();
            ns.se();
            int num_ref_frames_in_pic_order_cnt_cycle = ns.ue();
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++)
                ns.se();
            break;
        }
                  
        sps.max_num_ref_frames = ns.ue();
        sps.gaps_in_frame_num_value_allowed_flag = ns.read_bit();
        // Stored as counts, the coded values plus 1, so a coded 79 means 80 macroblocks wide.
        sps.pic_width_in_mbs = ns.ue() + 1;
        sps.pic_height_in_map_units = ns.ue() + 1;

        sps.frame_mbs_only_flag = ns.read_bit();
        if (!sps.frame_mbs_only_flag) 
            sps.mb_adaptive_frame_field_flag = ns.read_bit();
        
        sps.direct_8x8_inference_flag = ns.read_bit();
        sps.frame_cropping_flag = ns.read_bit();
        if (sps.frame_cropping_flag) {
            sps.frame_crop_left_offset = ns.ue();
            sps.frame_crop_right_offset = ns.ue();
            sps.frame_crop_top_offset = ns.ue();
            sps.frame_crop_bottom_offset = ns.ue();
        }
        
        // Fields after frame cropping, including any VUI data, are not read.
        return sps;
    }
}
