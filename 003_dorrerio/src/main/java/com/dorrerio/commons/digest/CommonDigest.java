package com.dorrerio.commons.digest;

import com.dorrerio.commons.tdigest.clearspring.analytics.stream.quantile.GroupTree;
import com.dorrerio.commons.tdigest.clearspring.analytics.stream.quantile.TDigest;
import com.dorrerio.tsdb.utils.CDigest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * Wraps either a T Digest or a C Digest, chosen per instance when it is constructed.
 */
public class CommonDigest 
{
  public TDigest tDigest;
  public CDigest cDigest = new CDigest(32, 32);
  static int countDig = 0;
  
  private Random     gen;
	private double     compression;
  
  private static int count = 0;

	public static final int VERBOSE_ENCODING = 1;
	public static final int SMALL_ENCODING = 2;

	private static final int CDIGEST_VERSION = 1;
	private static final int BUCKET_SIZE_64_32 = 1920;
	private static final int BUCKET_SIZE_32_32 = 448 * 2;
	private static int MAX_BIT_COUNT = 64;
	private static int[] baseOffset = new int[MAX_BIT_COUNT];


  public GroupTree summary = new GroupTree();
  public static int Type;
  private int digestType = Type;
  public byte modeForBTOrIPPercentile;
  
  CDigest[] arr = new CDigest[1];
 
  public enum DigestType {
		 tDigest(1),
		 cDigest(2);
		 private final int value;
		 private DigestType(int value) {
			 this.value = value;
		 }
		 public int getValue() {
			 return value;
		 }
	 }
  
  
  /**
   * @param compression passed to the T Digest
   * @param type 1 for T Digest, otherwise C Digest
   * @param serializeModeBTPercentile 1 writes verbose bytes, otherwise small bytes
   */
  @SuppressWarnings("resource")
	public CommonDigest(double compression, int type,byte serializeModeBTPercentile){

    // Type is static and only records the latest choice; each instance branches on its own digestType.
    Type = type;
    this.digestType = type;
    this.modeForBTOrIPPercentile=serializeModeBTPercentile;
    
    if (digestType == DigestType.tDigest.value) {
    tDigest = new TDigest(compression);
	}
    else {
    	 // Any failure here leaves the field initializer's CDigest(32, 32) in place, so cDigest is
    	 // non-null when the constructor finishes.
    	 try {
    		 cDigest  = new CDigest(32, 32);
		} catch (Exception e) {
		}
    	
	}
  }
  
  /**
   * Leaves tDigest null, so with Type 1 the T Digest calls in size, byteSize, asBytes and quantile
   * throw NullPointerException.
   */
  public CommonDigest(){
    //Do nothing
  }

  //Merges the given digest into current digest
  public void add(CommonDigest commonDigest){
	  
	  // A null argument or a null tDigest makes the T Digest merge do nothing, while the C Digest
	  // merge only catches and prints what merge throws.
	  if (digestType == DigestType.tDigest.value) {
		  if(commonDigest != null && null != this.tDigest){
		      tDigest.add(commonDigest.tDigest);
		    }
		}
	  else {
		  try {
			  cDigest.merge(commonDigest.cDigest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
  }

  public void add(double value) {
	// A failed update is printed, as a failed merge is; the caller's own counts go on.
	try {
	  if (digestType == DigestType.tDigest.value) {
		  tDigest.add(value);
	  }
	  else{
		  if (cDigest != null) {
			  cDigest.update(value);
		  } else {
			  throw new IllegalStateException("C Digest is not initialized");
		  }
	  }
	} catch (Throwable e) {
		e.printStackTrace();
	}
  }
  
  public int size(){
	  if (digestType == DigestType.tDigest.value) {
		  return tDigest.size();
	  }
	  else {
		// Packs the whole digest just to measure it, so for C Digest this costs a full
		// serialization.
		byte[] cDigestSize = cDigest.pack();
		return cDigestSize.length;
	}
  }

  // Serialized size of the digest: verbose or small encoding for T Digest, packed length for C Digest
  public int byteSize()
  {
	  if (digestType == DigestType.tDigest.value) {
		    if(modeForBTOrIPPercentile == 1){
		    	return tDigest.byteSize();
		    }
		    else{
		    	return tDigest.smallByteSize();
		    }
		  
	  }else {
		byte[] byteSize = cDigest.pack();
		return byteSize.length;
	}  
  }

  // Returns a new buffer holding the prefix from sb followed by the serialized digest
  public ByteBuffer asBytes(ByteBuffer buf,StringBuilder sb){
	  
	  
	  if (digestType == DigestType.tDigest.value) {
		  
		  if(modeForBTOrIPPercentile == 1){
			   // The extra byte is never written by this method, so the buffer holds one spare
			   // byte at the end.
			   buf= ByteBuffer.allocate(tDigest.byteSize()+sb.toString().getBytes().length+1);
			   buf.order(ByteOrder.LITTLE_ENDIAN);
			   buf.put(sb.toString().getBytes());
			   tDigest.asBytes(buf);
		  }
		  else{
			  // Sized with byteSize, which is the verbose size, even though only the small
			  // encoding is written here.
			  buf= ByteBuffer.allocate(tDigest.byteSize()+sb.toString().getBytes().length+1);
			  buf.order(ByteOrder.LITTLE_ENDIAN);
			  buf.put(sb.toString().getBytes());
			  tDigest.asSmallBytes(buf);
		  }
		  return buf;
	  }else {
		if (cDigest != null) {
			byte[] cDigestasBytes = cDigest.pack();
			buf= ByteBuffer.allocate(cDigestasBytes.length +sb.toString().getBytes().length+1);
			buf.order(ByteOrder.LITTLE_ENDIAN);
		    buf.put(sb.toString().getBytes());
			buf.put(cDigestasBytes);
			
		}
	}
		  // For C Digest with a null cDigest, the caller's buffer comes back unchanged.
		  return buf;
	  
  }

  
  /**
  * Returns the estimated value at the given quantile, from the digest.
  *
  * @param val The quantile to look up.
  */
  public double quantile(double val) {
	  double quantile = 0.0;
	  if (digestType == DigestType.tDigest.value) {
		  quantile=tDigest.quantile(val);
	  }
	  else{
		  // For C Digest, the result is whatever valueAt returns for val; the method does not
		  // check the range of val.
		  quantile=cDigest.valueAt(val);
	  }
	return quantile;
   }
}
