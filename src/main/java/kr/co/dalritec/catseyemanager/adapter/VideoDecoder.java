/*
 * Decodes H.264 frames pushed from another thread with a hardware MediaCodec that renders to a
 * TextureView's surface. configure takes the first two start-code-delimited units of the config
 * data as csd-0 and csd-1, optionally recreates the codec, then starts or resumes one
 * DecodeThread. pushFrame puts frames on a bounded queue; the thread takes at most one per 16 ms,
 * queues it as codec input, then drains output buffers to the surface. A static semaphore makes
 * each decode step exclusive with pause and resume requests. stop must pause, terminate and join
 * the thread before the codec is released.
 */
package kr.co.dalritec.catseyemanager.adapter;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.utils.Logger;

public class VideoDecoder {
	private Context context;
    
	/**
	 * Time the decode thread last took a frame; it paces frame intake.
	 */
	public long lastFrameTimeMs;
	
	private MediaCodec codec;
	private Surface surface;
	
	/**
	 * Capacity 120: put in pushFrame blocks while it is full.
	 */
	public BlockingQueue<byte[]> frameQueue;
	
	private TextureView textureView;
	
	private final int minFrameIntervalMs = 15;

	int width;
	int height;
	byte[] configData;

	private DecodeThread decodeThread;
    /**
     * Static, so all VideoDecoder instances share this lock.
     */
    private static final Semaphore frameLock = new Semaphore(1);
    
	public VideoDecoder(Context context) {		
		this.context = context;

		frameQueue = new ArrayBlockingQueue<>(120);
	}
	
	/**
	 * mediacodec config segment
	 * 
	 * @param width
	 * @param height
	 * @param configData
	 * @param videoRenderer
	 * @param startCodec - 디코더를 새로 생성하여 시작
	 * @return
	 */
	public boolean configure(int width, int height, byte[] configData, 
		TextureView videoRenderer, boolean startCodec) {
		Logger.logError("Decoder initializing...");
		// Zero, negative or null arguments keep the values stored by an earlier call, so a later
		// call may pass only what changed.
		if (width > 0) {
			this.width = width;
		}

		if (height > 0) {
			this.height = height;
		}

		if (configData != null) {
			this.configData = configData;
		}

		if (videoRenderer != null) {
			this.textureView = videoRenderer;
		}
        
        if (this.configData == null || this.textureView == null
                || this.width <= 0 || this.height <= 0) {
        	Logger.logDebug(context.getString(R.string.notice_wrong_init_parameter));
        	return false;
        }
        
        // Example: starts found at 0 and 20 in a 28-byte array make csd-0 bytes 0 to 19 and csd-1
        // bytes 20 to 27, start codes included.
        ArrayList<Integer> nalInfo = findNalStarts(this.configData, 0);
        if (nalInfo.size() < 2) {
        	Logger.logDebug(context.getString(R.string.notice_wrong_start_frame));
        	return false;
        }
		
    	MediaFormat format = MediaFormat
				.createVideoFormat("video/avc", this.width, this.height); 
    	
    	format.setByteBuffer("csd-0",
					ByteBuffer.wrap(this.configData, nalInfo.get(0),
							nalInfo.get(1) - nalInfo.get(0)));
    	format.setByteBuffer("csd-1",
					ByteBuffer.wrap(this.configData, nalInfo.get(1),
							this.configData.length - nalInfo.get(1)));

    	// 0x200000 bytes is 2 MiB per input buffer.
    	format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0x200000);
    	format.setLong(MediaFormat.KEY_DURATION, Integer.MAX_VALUE);
		
    	// When false, any existing codec is kept and only the thread is started or resumed.
    	if (startCodec) {
    		try {
	    		// Frees any previous codec and its surface before a new one is created.
	    		releaseCodec();
	    		codec = MediaCodec.createDecoderByType("video/avc");
	    		// Needs the TextureView's SurfaceTexture to exist; any failure here is caught and
	    		// makes configure return false.
	    		surface = new Surface(this.textureView.getSurfaceTexture());
	    		codec.configure(format, surface, null, 0);
	            codec.start();
    		} catch (Exception e) {
    			Logger.logError("Native decoder starting error. (" + e.toString() + ")");
    			return false;
    		}
    	}

        if (decodeThread != null) {
        	// resumeDecoding acts only when the thread is PAUSED; a new thread starts PAUSED and
        	// run switches it to RESUMED.
        	resumeDecoding();
        } else {
        	decodeThread = new DecodeThread();
        	decodeThread.start();
        }

		return true;
	}
	
	public void stop() {
		if (decodeThread != null) {
			Logger.logDebug("Thread Pause, Stop Trying....");
        	decodeThread.requestPause();

			// Polls every 100 ms until the thread reads as PAUSED, which requestPause sets in its
			// finally block.
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (decodeThread.getRunState() != DecodeThread.RUN_STATE_PAUSED);
			
			// The interrupt breaks the thread out of wait or sleep; join then blocks until run has
			// returned.
			decodeThread.terminate();
			
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
            Logger.logError("DecodeFrameThread Stopped");
			decodeThread = null;
		}
		
		releaseCodec();

        if (textureView != null) {
        	textureView.setVisibility(View.GONE);
        	textureView.setVisibility(View.VISIBLE);      
        }
        
        Logger.logError("DecoderThread Released Complete");
	}
	
	public void releaseCodec() {
		// Repeated calls are harmless: codec is null after the first, and the surface is released
		// only along with a codec.
		if (codec != null) {
			try {
				codec.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// Released even when stop throws, e.g. in the codec's error state.
			codec.release();
			codec = null;
			if (surface != null) surface.release();
		}
	}
	
	public static enum VideoCodec {
		H264, 
		MJPEG
	}

	/**
	 * Returns false only when no decode thread exists or put is interrupted; MJPEG shows a toast
	 * and still returns true.
	 */
	public boolean pushFrame(byte[] buffer, VideoCodec codecType) {
		if (codecType == VideoCodec.H264) {
			if (decodeThread == null) {
				Logger.logDebug("pushVideoFrame Failed. because DecodeFrameThread is null");
				return false;
			}

            try {
				// Reads bytes 4 and 5, after a four-byte start code; a buffer shorter than six
				// bytes throws ArrayIndexOutOfBoundsException, which is not caught.
				byte frameType = buffer[4];
            	byte standardFrame = buffer[5];

                // Example: with 70 frames queued and a frame matching these bytes, the queue is
                // emptied and only this frame remains.
                if (frameType == 0x41 && standardFrame == (byte) 0x88 && frameQueue.size() >= 60) {
					frameQueue.clear();
					Logger.logError("DecodeFrameBufferList Cleared");
				}

                frameQueue.put(buffer);
            } catch (InterruptedException e) {
            	frameQueue.clear();
				Logger.logError("pushVideoFrame Failed. because an InterruptedException");
                return false;
            }

		} else if (codecType == VideoCodec.MJPEG) {
			/*
             * TODO. MJEPG 비디오 재생/디코딩용 로직을 구현해야 함
             */
        	Toast.makeText(context, 
        			R.string.notice_current_not_support,
        			Toast.LENGTH_LONG).show();
        }

		return true;
	}
	
	/**
	 * Counts runs of 0x00; a 0x01 after two or more zeros records the index of the first zero, so
	 * both three- and four-byte start codes match. Example: 00 00 01 at indices 5 to 7 adds 5. An
	 * empty array returns an empty list.
	 */
	private ArrayList<Integer> findNalStarts(byte[] data, int clusterIndex) {
		int count = 0;
		int length = data.length;
		
		ArrayList<Integer> starts = new ArrayList<>();
		
		if ( length < 1 ) {
			return starts;
		}

		for (int i=0; i < length; i++) {
			switch (data[i]) {
			case 0x00:
				count ++;
				break;
			case 0x01:
				// 시작 코드가 아닌 0x01도 0x00 카운트를 초기화함
				if (count > 1) {
					starts.add(i - count);
				}
				count = 0;
				break;
			default:
				count = 0;
			}
		}
		
		return starts;
	}

	public class DecodeThread extends Thread {
        /**
         * volatile so that stop, pauseDecoding and resumeDecoding on other threads see the
         * thread's updates.
         */
        volatile int state = RUN_STATE_STOPPED;
        boolean paused;

		public static final int RUN_STATE_STOPPED = 0;
		public static final int RUN_STATE_PAUSED = 1;
		public static final int RUN_STATE_RESUMED = 2;

		DecodeThread() {
			// Starts PAUSED so that resumeDecoding and stop see a defined state before run begins.
			state = RUN_STATE_PAUSED;
		}

		public void requestPause() {
			try {
				// Acquiring frameLock waits for a decode step in progress, so paused changes only
				// between frames.
				frameLock.acquire();

				synchronized (this) {
					paused = true;
				}
            } catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
            	frameLock.release();
				// Set in finally, so the state reads PAUSED even when the acquire was interrupted.
				state = RUN_STATE_PAUSED;
            }
        }

		public void requestResume() {
            try {
				frameLock.acquire();

				synchronized (this) {
					paused = false;
					// Wakes the wait in run's pause loop.
					notifyAll();
				}
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	} finally {
  	            frameLock.release();
  	            state = RUN_STATE_RESUMED;
        	}
	    }

		public void terminate() {
			synchronized (this) {
	        	paused = false;
                // Clearing paused under the monitor together with the interrupt makes the woken
                // thread leave the pause loop instead of waiting again.
                interrupt();
	        }

			state = RUN_STATE_STOPPED;
		}
        
        public int getRunState() {
        	return state;
        }
		
	    @Override
	    public void run() {
			Logger.logError("Streaming video frame start...");
			// Frames queued before the thread ran are dropped.
			frameQueue.clear();

			if (codec == null) {
				// Without a codec the thread ends at once and its state stays PAUSED.
				return;
			}

    		ByteBuffer[] inputBuffers = codec.getInputBuffers();
    		// Start of the playback clock against which output presentation times are compared.
    		long startMs = System.currentTimeMillis();
            
    		boolean firstFrame = true;
	        synchronized (this) {
	        	// A pause asked for before this point (requestPause) stays.
	        	if (!paused) state = RUN_STATE_RESUMED;
	        }

	        int inIndex = 0;

	        // terminate() also sets RUN_STATE_STOPPED, which ends the loop when its interrupt was
	        // taken by a sleep or take below.
	        while (!currentThread().interrupted() && state != RUN_STATE_STOPPED) {
	        	ByteBuffer buffer = null;
	        	byte[] pureBuffer = null;

	        	try {
	        		frameLock.acquire();
	        		long currMs = System.currentTimeMillis();
	        		// Example: last frame at 1000 ms and now 1012 gives 12, so this round sleeps;
	        		// at 1016 the spent time is 16 and a frame is taken.
	        		long spentMs = currMs - lastFrameTimeMs;
	            	// A frame is taken only when more than minFrameIntervalMs (15) ms have passed since the
	            	// last one, so at most one every 16 ms.
	            	if (frameQueue.size() > 0 && spentMs > minFrameIntervalMs) {
	            		pureBuffer = frameQueue.take();
	            		lastFrameTimeMs = currMs;
	            	} else {
	            		// Throwing InterruptedException reuses the empty catch as a skip, and
	            		// finally still releases frameLock.
	            		Thread.sleep(5);
	            		throw new InterruptedException();
	            	}
	
					do {
						// Waits up to 1 s per try and repeats until an input buffer is free.
						inIndex = codec.dequeueInputBuffer(1000000);
						if (inIndex < 0) {
							Logger.logError("listening for input buffer...(inIndex="+inIndex+")");
						}
					} while (inIndex < 0);
	
	                if (inIndex >= 0) {
		        		buffer = inputBuffers[inIndex];
		        		// clear sets position 0 so the frame is written from the start of the
		        		// buffer.
		        		buffer.clear();
					} else {
						Logger.logDebug("Hardware Decoder input index error...");
						break;
					}

					try {
						buffer.put(pureBuffer, 0, pureBuffer.length);
					} catch (IllegalStateException e) {
						Logger.logError("Buffer was freed");
						break;
					}				

	                // queueInputBuffer takes offset and size explicitly, so the position left by
	                // put does not matter.
	                buffer.clear();

	                // 설정 프레임은 화면에 출력하지 않음
	                boolean renderOutput = !firstFrame;
	                
	                // The first frame after start and after each resume carries the codec-config
	                // flag; renderOutput stays false for the output of that step.
	                if(firstFrame) {
			          firstFrame = false;
		              
			          codec.queueInputBuffer(inIndex, 0, pureBuffer.length,
			        		  0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
	                } else {
	                	codec.queueInputBuffer(inIndex, 0, pureBuffer.length,
	                			0, 0);
	                }

	        		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			        // Waits up to 10 ms, then takes every output buffer already waiting, so none pile
			        // up and hold the codec's input buffers.
			        int outIndex = codec.dequeueOutputBuffer(info, 10000);
			        
			        // Keeps draining until the codec reports INFO_TRY_AGAIN_LATER, the only way
			        // out of this loop.
			        for (; outIndex != MediaCodec.INFO_TRY_AGAIN_LATER; outIndex = codec.dequeueOutputBuffer(info, 0))
			        switch (outIndex) {
			          case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			        	Logger.logError("INFO_OUTPUT_BUFFERS_CHANGED");
			            break;
			          case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
	                      Logger.logError("New format " + codec.getOutputFormat());
			            break;
			          case MediaCodec.INFO_TRY_AGAIN_LATER:
			            break;
			          default:		        	  
	                      boolean doRender = false;
			        	  
			        	  // Sleeps in 10 ms steps until the presentation time in ms is no later
			        	  // than the ms elapsed since startMs.
			        	  do {
			        		  if (info.presentationTimeUs/1000 <= 
			              			System.currentTimeMillis() - startMs) {
			        			  doRender = true;
			              	  } else {
			              		  Thread.sleep(10);
			              	  }
			        	  } while (!doRender);
			        	  
			              if (outIndex >= 0) {
	                          // renderOutput true draws the buffer to the surface; false discards
	                          // it.
	                          codec.releaseOutputBuffer(outIndex, renderOutput);
			              }

	                      break;
			        }
            	} catch (InterruptedException e) {
            		
            	} catch (IllegalStateException | NullPointerException e) {
            		// A released or failed codec: the loop ends.
            		Logger.logError("Decoder stopped. (" + e.toString() + ")");
            		// Setting STOPPED ends the decode loop at its next check.
            		state = RUN_STATE_STOPPED;
            	} finally {
            		frameLock.release();
            	}

	        	try {
					// Sleeping outside frameLock gives requestPause and requestResume a chance to
					// acquire it between steps.
					sleep(10);   				
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        	
	        	// After each resume the input buffers are fetched again, stale frames dropped, the
	        	// clock restarted and the next frame treated as config.
	        	while (paused) {
		            try {
						synchronized (this) {
							wait();
							inputBuffers = codec.getInputBuffers();
			            	
			            	frameQueue.clear();
						    startMs = System.currentTimeMillis();
							firstFrame = true;
						}
		        	} catch (InterruptedException e) {
		        		interrupt(); // terminate(): keep the request for the loop check
		        	}
	        	}
	        }

			// Frames still queued are dropped when decoding ends.
			frameQueue.clear();
			Logger.logError("Streaming video frame end...");
	    }
	}
	
	public void pauseDecoding() {
		if (decodeThread != null) {
			// Acts only on a RESUMED thread; queued frames are dropped once the pause is set.
			if (decodeThread.getRunState() == DecodeThread.RUN_STATE_RESUMED) {
				decodeThread.requestPause();
				frameQueue.clear();	
			}
		}
	}
	
	public void resumeDecoding() {
		if (decodeThread != null) {
			if (decodeThread.getRunState() == DecodeThread.RUN_STATE_PAUSED) { 
				decodeThread.requestResume();
			}
		}
	}
	
	public int getThreadState() {
		if (decodeThread != null) {
			return decodeThread.getRunState();
		} else {
			// -1 means no thread; otherwise one of the RUN_STATE constants.
			return -1;
		}
	}
}
