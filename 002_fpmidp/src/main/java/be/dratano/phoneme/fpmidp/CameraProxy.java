/*
 * Serves camera commands that arrive through process, each naming its operation in args[1] and
 * getting back a string array: empty for setters, null for unknown operations or failures. The
 * display size and portrait flag set by commands steer openCamera's choice of picture and preview
 * sizes, and setVisible opens the camera through the activity's CameraView when none is held. A
 * snapshot request asks for autofocus, takes a picture and polls until pictureCallback has
 * decoded, rotated and written it to a fixed file, then returns that file's path. Visibility
 * changes and toasts are posted to the activity's handler, while preview start and stop go through
 * CameraView; any exception in process closes the camera.
 */
package be.dratano.phoneme.fpmidp;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.List;

class CameraProxy extends AbstractProxy {
          
    /**
     * Display size in pixels from setDisplaySize. Both stay 0 until it is called, and then no
     * preview size can fit in openCamera, which keeps the first supported size.
     */
    private int displayWidth = 0; 
    private int displayHeight = 0;
    
    /**
     * True when the display is taller than wide; only setDisplaySize sets it. It swaps the axes in
     * the preview fit and turns saved pictures by 90 degrees.
     */
    private boolean isPortrait = false;
    
    /**
     * Preview visibility last requested. The posted runnables read it when they run, not when they
     * are posted.
     */
    private boolean visible = false;
    private boolean fullScreenMode = false;
    // Set by the camera's callbacks on the looper's thread while getSnapshot polls them on its own.
    private volatile boolean pictureSaved = false;
    private volatile boolean isAutoFocused = false;
    private boolean isAutoFocusedStarted = false;
    
    /**
     * Requested picture size. Its area, 480 × 640 = 307200 pixels, is the target openCamera aims
     * for, and each open replaces it with the size the camera actually uses.
     */
    private int sourceWidth = 480;
    private int sourceHeight = 640;
    
    /**
     * Preview position from setDisplayLocation, stored and reported back by getDisplayX and
     * getDisplayY.
     */
    private int previewX = 0;
    private int previewY = 0;
    
    private int previewWidth = 0; 
    private int previewHeight = 0;
    
    /**
     * Output encoding for the next snapshot; getSnapshot switches it between JPEG and PNG, and
     * pictureCallback picks the extension and quality from it.
     */
    private CompressFormat format = CompressFormat.JPEG;
    /**
     * Path of the last picture file, built by pictureCallback and returned by getSnapshot once
     * pictureSaved is true.
     */
    private String filename = null;
    
    /**
     * Copied from the activity on every openCamera. Safe camera skips preview size selection, and
     * flip turns saved pictures by 180 degrees.
     */
    private boolean enableSafeCamera = false;
    private boolean enableFlipCamera = false;
    
    /* 
     * ----------------------- 
     * Camera callbacks 
     * ----------------------- 
     */
    
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // NOP
        }
    };
    
    /**
     * Passed to takePicture together with the shutter callback, and both do nothing, so only the
     * compressed image is handled.
     */
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // NOP
        }
    };
    
    /**
     * Receives the compressed picture, decodes it at full size (sample size 1), rotates it, writes
     * it to a fixed file and sets pictureSaved last, so the polling getSnapshot only sees a
     * finished file. Any exception is printed and leaves pictureSaved false, so getSnapshot gives
     * null after its wait.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {            
                // Taking the picture stopped the preview; it runs again for the next shot.
                camera.startPreview();
				BitmapFactory.Options options = new BitmapFactory.Options(); 
                options.inSampleSize = 1;   
                
                // Every picture gets the same base name, so a new snapshot overwrites the last
                // one. External storage is used whenever it is mounted, the data dir otherwise.
                filename = FrameBufferActivity.getInstance().getDatadir()+"/picture";
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    filename = Environment.getExternalStorageDirectory()+"/picture";
                }
                
                // Quality is 85 for JPEG and 100 for PNG; the compressor ignores the value for
                // PNG, since PNG is lossless.
                int compress = 100;
                if (format == CompressFormat.JPEG) {
                    filename += ".jpg";
                    compress = 85;
                }
                if (format == CompressFormat.PNG) {
                    filename += ".png";
                    compress = 100;
                }
                                
                Bitmap cameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Portrait turns the image 90 degrees clockwise, e.g. a 640 × 480 shot becomes 480
                // × 640. With flip enabled as well, the two turns add up to 270 degrees.
                if(isPortrait) {
                  // Rotate image
                  Matrix rotateImage = new Matrix();
                  rotateImage.postRotate(90);
  
                  cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), rotateImage, true);                     
                }
                
                // Flip adds a half turn, matching the 180 and 270 degree preview orientations that
                // CameraView sets when flip is enabled.
                if(enableFlipCamera) {
                    // Rotate image
                    Matrix rotateImage = new Matrix();
                    rotateImage.postRotate(180);
    
                    cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), rotateImage, true);                 
                  }
                
                // The finally closes the stream even when compress throws; pictureSaved is then
                // not set.
                FileOutputStream fos = new FileOutputStream(filename);
                BufferedOutputStream out = new BufferedOutputStream(fos);
                try {
                    cameraBitmap.compress(format, compress, out);
                    out.flush();
                } finally {
                    out.close();
                }
                
                pictureSaved = true;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    };
      
    /* 
     * -------------------------- 
     * Camera UI callbacks 
     * --------------------------
     */
  
    protected void start() { 
       // Do nothing
    }

    /**
     * Hides the preview. The visibility change is posted to the handler, while the preview itself
     * stops at once on the calling thread and the camera stays open.
     */
    protected void stop() {
        Log.d("PhoneME", "CameraProxy.stop");
        visible = false;
        
        Runnable run = new Runnable() {
            public void run() {
                Log.d("PhoneME", "CameraProxy: Set preview visibility: "+visible);
                FrameBufferActivity.getInstance().getCameraView().setVisibility(SurfaceView.INVISIBLE);
            }
        };
        FrameBufferActivity.getInstance().getHandler().post(run);
        
        FrameBufferActivity.getInstance().getCameraView().stopCamera();
    } 
    
    /**
     * Stops the preview, releases the camera and hands the orientation back to the sensor, undoing
     * the lock from initDisplayMode. Used by finish, by the close command and by both error paths.
     */
    protected void close() {
        Log.d("PhoneME", "CameraProxy.close");
        stop();
        FrameBufferActivity.getInstance().getCameraView().closeCamera();        
        FrameBufferActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Reports the last requested visibility, not whether the view is shown yet.
     */
    public boolean isVisible() {
      return visible; 
    } 
    
    /*
     * ----------------------------------------
     * Camera functions
     * ----------------------------------------
     */   
  
    private class AutoFocusCallBackImpl implements Camera.AutoFocusCallback {
          
        @Override
        public void onAutoFocus( boolean success, Camera camera ) {
            // Stores the focus result. A failed focus leaves it false, so getSnapshot's wait runs
            // its full length.
            isAutoFocused = success;
          }      
    }
    
    /**
     * Opens the camera through CameraView, fits picture and preview sizes, starts the preview and
     * posts a request to show it. If no camera opens it only posts a toast; any exception while
     * configuring is shown as a toast and the camera is closed.
     */
    private void openCamera() {
        
        enableSafeCamera = FrameBufferActivity.getInstance().isSafeCameraEnabled();
        enableFlipCamera = FrameBufferActivity.getInstance().isFlipCameraEnabled();

        Camera cam = FrameBufferActivity.getInstance().getCameraView().openCamera();
        if(cam == null) {
            Runnable run = new Runnable() {
                public void run() {
                    Toast tm = Toast.makeText(FrameBufferActivity.getInstance(), "No camera found!", Toast.LENGTH_LONG);
                    tm.show();

                }
            };
            FrameBufferActivity.getInstance().getHandler().post(run);
        } else {
            
            Log.d("PhoneME","CameraProxy.openCamera: displaySize="+displayWidth+"x"+displayHeight);
            
            try {
              
                Parameters params = cam.getParameters();              
                if(params != null) {
                    
                    // A candidate replaces the best size when it is smaller than the current best
                    // but still at least the target area, or larger than it but at most the
                    // target. Example with target 307200: starting from 2048 × 1536 (3145728), 640
                    // × 480 (307200) takes over by the first rule; 320 × 240 (76800) meets
                    // neither, so 640 × 480 is set. An empty list makes get(0) throw, which the
                    // catch below turns into a toast and close.
                    List<Size> pictureSizes = params.getSupportedPictureSizes();
                    if(pictureSizes != null) {
                        Size picturebestmatch = pictureSizes.get(0);
                        int pictureDelta = picturebestmatch.height*picturebestmatch.width;
                      
                        for (int i = 1; i < pictureSizes.size(); i++) {               
                          Size picturematch = pictureSizes.get(i);
                          
                          Log.d("PhoneME","CameraProxy.openCamera: supportedPictureSize="+picturematch.width+"x"+picturematch.height);

                          if((picturematch.height*picturematch.width < pictureDelta) && (picturematch.height*picturematch.width >= sourceHeight*sourceWidth)) {
                              pictureDelta = picturematch.height*picturematch.width;
                             
                              picturebestmatch = picturematch;
                          }
      
                          if((picturematch.height*picturematch.width > pictureDelta) && (picturematch.height*picturematch.width <= sourceHeight*sourceWidth)) {
                              pictureDelta = picturematch.height*picturematch.width;
                          }
                          else {
                              picturematch = picturebestmatch;
                          }
                          // The candidate gets here only when one of the two rules above accepted
                          // it; otherwise picturematch was reset to the old best.
                          picturebestmatch = picturematch;
                        }
                        
                        params.setPictureSize(picturebestmatch.width, picturebestmatch.height);                    
                        cam.setParameters(params);
                      }
                    
                    // The size actually set, which also becomes the target area for any later
                    // open.
                    sourceWidth = params.getPictureSize().width;
                    sourceHeight = params.getPictureSize().height;
                
                    Log.d("PhoneME","CameraProxy.openCamera: pictureSize="+sourceWidth+"x"+sourceHeight);
                    
                    // Safe camera mode leaves the preview at the camera's default size and only
                    // reads it below.
                    if (!enableSafeCamera) {
    
                        // A size fits when it lies strictly inside the display. A fitting size
                        // takes over while the current best is larger in area than the display, or
                        // when it is larger than the current best. Example: portrait 600 × 1024
                        // (614400) with sizes 1280 × 720, 640 × 480 and 320 × 240 gives 640 × 480.
                        // If no later size fits, the first size stays even when it is bigger than
                        // the display.
                        List<Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
                        if(supportedPreviewSizes != null) {
                            Size previewbestmatch = supportedPreviewSizes.get(0);
                            int previewDelta = previewbestmatch.height*previewbestmatch.width;
                          
                            for (int i = 1; i < supportedPreviewSizes.size(); i++) {               
                                Size previewmatch = supportedPreviewSizes.get(i);
                                
                                Log.d("PhoneME","CameraProxy.openCamera: supportedPreviewSize="+previewmatch.width+"x"+previewmatch.height);
                                
                                // Portrait checks the preview height against the display width and
                                // the preview width against the display height, as for a preview
                                // turned a quarter turn.
                                if(isPortrait){
                                    
                                    if(previewmatch.height < displayWidth && previewmatch.width < displayHeight) {  
                                      
                                      if(previewDelta > displayWidth*displayHeight) {
                                        previewDelta = previewmatch.height*previewmatch.width;
                                        previewbestmatch = previewmatch;
                                      }
                                      
                                      if(previewmatch.height*previewmatch.width > previewDelta) {
                                        previewDelta = previewmatch.height*previewmatch.width;
                                      }
                                      else {
                                          previewmatch = previewbestmatch;
                                      }
                                   }
                                   else {
                                       previewmatch = previewbestmatch;
                                   }
                                }
                                else {
                                    if(previewmatch.height < displayHeight && previewmatch.width < displayWidth) {  
    
                                      if(previewDelta > displayWidth*displayHeight) {
                                        previewDelta = previewmatch.height*previewmatch.width;
                                        previewbestmatch = previewmatch;
                                      }
                                      
                                      if(previewmatch.height*previewmatch.width > previewDelta) {
                                        previewDelta = previewmatch.height*previewmatch.width;
                                      }
                                      else {
                                          previewmatch = previewbestmatch;
                                      }
                                    }
                                    else {
                                        previewmatch = previewbestmatch;
                                    }
                                }
                                // A fitting size that one of the two rules accepted gets here
                                // unchanged; otherwise previewmatch is the old best.
                                previewbestmatch = previewmatch;
                              }
                            
                            params.setPreviewSize(previewbestmatch.width, previewbestmatch.height);                    
                            cam.setParameters(params);
                          }
                    }
                    
                    // Read back from params, so it is the size just set, or the camera's default
                    // in safe mode.
                    previewWidth = params.getPreviewSize().width; 
                    previewHeight = params.getPreviewSize().height;
                    
                    Log.d("PhoneME","CameraProxy.openCamera: previewSize="+previewWidth+"x"+previewHeight);
                 }

                // CameraView posts startPreview to the handler, so the preview may begin after
                // this method returns.
                FrameBufferActivity.getInstance().getCameraView().startCamera();
                
                // Shows the preview even when setVisible then asks to hide it; setVisible posts
                // later to the same handler, so its runnable runs after this one.
                visible = true;
                Runnable run = new Runnable() {
                    public void run() {
                        Log.d("PhoneME", "CameraProxy: Set preview visibility: "+visible);
                        FrameBufferActivity.getInstance().getCameraView().setVisibility(SurfaceView.VISIBLE);
                        FrameBufferActivity.getInstance().getCameraView().toFront();
                    }
                };            
                FrameBufferActivity.getInstance().getHandler().post(run);
                
            } catch (Exception e) {
                Log.d("PhoneME","CameraProxy.openCamera: Exception in CameraProxy: "+e.getMessage());
                e.printStackTrace();
                
                // Copied into a final local so the posted toast can use it.
                final String msg = e.getMessage();
                
                Runnable run2 = new Runnable() {
                    public void run() {
                        Toast tm = Toast.makeText(FrameBufferActivity.getInstance(), msg, Toast.LENGTH_LONG);
                        tm.show();
                    }
                };            
                FrameBufferActivity.getInstance().getHandler().post(run2);
                
                // Closing releases the camera, so the next setVisible finds none and tries to open
                // it again.
                close();
            }
        }
    } 
    
    

    
    /* 
     * ------------------- 
     * Operations 
     * ------------------- 
     */
    
    @Override
    public String[] process(String[] args) {
        // Dispatches on the operation name in args[1]; args[0] is not read here. Setters return an
        // empty array and getters a single value. An unknown name falls through to null, and any
        // exception, such as a missing argument or a number that does not parse, closes the camera
        // and returns null.
        try {
            String op = args[1];
            
            Log.d("PhoneME", "CameraProxy.process: method call: '"+op+"'"); 
            
            // Only JPEG is advertised, although getSnapshot also accepts PNG.
            if (op.equals("getVideoSnapshotEncodings")) {
                return new String[] {"encoding=jpeg"};
            } 
            else
            if (op.equals("initDisplayMode")) {
                 // Fixes the screen orientation while the camera is in use; close returns it to
                 // the sensor.
                 FrameBufferActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                 return new String[0];
            }       
            else
            if (op.equals("setDisplayLocation")) {
                previewX = Integer.parseInt(args[2]);                
                previewY = Integer.parseInt(args[3]);
                
                return new String[0];
            } 
            else
            if (op.equals("getDisplayX")) {
               return new String[] {Integer.toString(previewX)};
            }
            else                    
            if (op.equals("getDisplayY")) {
               return new String[] {Integer.toString(previewY)};
            }
            else                    
            if (op.equals("setDisplaySize")) {
               displayWidth = Integer.parseInt(args[2]);
               displayHeight = Integer.parseInt(args[3]);
               
               // Equal sides count as landscape. For example, 480 × 800 is portrait, which steers
               // the preview fit and the picture rotation.
               isPortrait = displayWidth < displayHeight;
                
               return new String[0];
            }
            else                    
            if (op.equals("setVisible")) {       
                
                // The first setVisible opens the camera, which already posts a show request before
                // the requested state below is applied.
                if(FrameBufferActivity.getInstance().getCameraView().getCamera() == null) {
                    openCamera();
                }
              
                // parseBoolean gives true only for "true" in any letter case; anything else hides
                // the preview.
                visible = Boolean.parseBoolean(args[2]);               

                // The runnable reads visible when it runs, so a later setVisible that lands first
                // decides the shown state.
                Runnable run = new Runnable() {
                    public void run() {
                        if(visible) {
                            Log.d("PhoneME", "CameraProxy: Set preview visibility: "+visible);
                            FrameBufferActivity.getInstance().getCameraView().setVisibility(SurfaceView.VISIBLE);
                            FrameBufferActivity.getInstance().getCameraView().toFront();
                        }
                        else {
                            Log.d("PhoneME", "CameraProxy: Set preview visibility: "+visible);
                            FrameBufferActivity.getInstance().getCameraView().setVisibility(SurfaceView.INVISIBLE);
                        }
                    }
                };            
                FrameBufferActivity.getInstance().getHandler().post(run);

                return new String[0];
            }        
            else                    
            if (op.equals("setDisplayFullScreen")) {
              fullScreenMode = Boolean.parseBoolean(args[2]);
              
              if(fullScreenMode) {
              } 
              
              return new String[0];
            }
            else
            if (op.equals("getSourceWidth")) {
              return new String[] {Integer.toString(sourceWidth)};
            }
            else
            if (op.equals("getSourceHeight")) {
              return new String[] {Integer.toString(sourceHeight)};           
            }
            else
            if (op.equals("getDisplayWidth")) {
              return new String[] {Integer.toString(displayWidth)};
            }
            else
            if (op.equals("getDisplayHeight")) {
              return new String[] {Integer.toString(displayHeight)};
            }
            else
            if (op.equals("getSnapshot")) {
                // If the string names both encodings, PNG wins because it is checked last; naming
                // neither keeps the previous format.
                String encoding = args[2]; 
                  
                if(encoding.contains("encoding=jpeg")) {
                    format = CompressFormat.JPEG;
                } 
                if(encoding.contains("encoding=png")) {
                    format = CompressFormat.PNG;
                } 
                
                // Cleared before the shot so that a flag left from the previous picture cannot end
                // the wait early.
                pictureSaved = false;
                Camera camera = FrameBufferActivity.getInstance().getCameraView().getCamera();
            
                // Without a camera the result is an empty array, not the null of a shot that
                // failed to save.
                if(camera == null) {
                    return new String[0];
                }

                // Autofocus is requested only on the first snapshot of this proxy, since the
                // started flag is not cleared here. Later shots reuse the stored result, so after
                // a failed focus every shot waits the full time before shooting.
                if(!isAutoFocusedStarted) {
                    isAutoFocused = false;
                    camera.autoFocus(new AutoFocusCallBackImpl());
                    isAutoFocusedStarted = true;
                }

                // Polls at most 15 times 100 ms, about 1.5 s, then shoots whether or not focus
                // succeeded.
                int count = 0;
                while(!isAutoFocused && count < 15) {
                    Thread.sleep(100);
                    count++;
                } 
                
                // Waits up to 1.5 s for the save. A shot that was not saved by then gives null.
                camera.takePicture(shutterCallback, rawCallback, pictureCallback);
                count = 0;
                while(!pictureSaved && count < 15) {
                    Thread.sleep(100);
                    count++;
                }
                
                return pictureSaved ? new String[] {filename} : null;
            }
            else
            if (op.equals("start")) {
              // start has no effect; the preview starts when the camera opens.
              start();
              return new String[0];
            }
            else
            if (op.equals("stop")) {
                stop();
                return new String[0];
            }
            else
            if (op.equals("close")) {
                close();
                return new String[0];
            }
        }
        catch(Exception e) {
            Log.d("PhoneME","CameraProxy.process: Exception in CameraProxy: "+e.getMessage());
            e.printStackTrace();
            
            // Any failure, including one during a snapshot, releases the camera.
            close();
        }
        return null;
    }

    /**
     * Releases the camera when the proxy is finished, the same as the close command.
     */
    public void finish() {          
        close();
    }
}
