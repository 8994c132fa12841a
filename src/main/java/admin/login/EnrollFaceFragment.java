/*
 * Runs a face-enrolment screen for one user. A camera preview feeds frames to a background
 * detector, and a tap on the capture button arms a one-shot capture, which is matched against
 * faces already enrolled before it can be submitted. Preview frames pass through a one-slot queue
 * into FaceDetectThread, which writes the live face count to the "detectedface" preference that
 * the button handlers read. Submitting saves a downscaled copy of the capture to MediaStore,
 * resolves it to a file path and uploads it to S3. Only when UploadListener sees that upload
 * complete does enrollUser post the live template to the server and, on success, store it in the
 * local database and in FaceEngine. enrollDetailsList holds the single captured result, which
 * every later step reads at index 0.
 */
package admin.login;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.tabs.TabLayout;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EnrollDetails;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.DoorObject;
import com.ixririx.qfmaster.utils.object.UserEnrollDetails;
import com.quanetia.android.graphics.ImageConverter;

import common.PrefsUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import common.LocaleUtils;
import app.syvazo.FaceEngine;
import app.syvazo.IdentifyResult;
import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.network.ApiServiceFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The fragment is its own SurfaceHolder.Callback: bindViews registers it on the preview
 * SurfaceView's holder, so the camera is opened when the surface appears and released when it is
 * destroyed.
 */
public class EnrollFaceFragment extends Fragment implements SurfaceHolder.Callback {
    public Group accessDetailGroup;
    public ImageView credentialImage;
    public ImageView credentialQrImage;
    public SurfaceView cameraView;
    public Camera camera;
    /**
     * The capture button sets this on the UI thread and FaceDetectThread reads and clears it, so
     * volatile is needed for the detector to see the change. It stays true until a frame passes
     * the liveness check and yields a template, so an armed capture carries over to later frames.
     */
    public volatile boolean faceCaptureRequested = false;
    public Group enrolFaceGroup;
    public LinearLayout enrolButtonLayout;
    public ImageView profileImage;
    public ImageView previewImage;
    public TextView nameText;
    public TextView userIdText;
    public TextView userIdLabel;
    public SpinKitView progressSpinner;
    public TransferUtility transferUtility;
    public List<TransferObserver> uploadObservers;
    public DatabaseHelper databaseHelper;
    public SQLiteDatabase database;
    public SharedPreferences sharedPrefs;
    public KAlertDialog processingDialog;
    public Button enrolButton;
    public Button submitButton; public Button retryButton; public SurfaceHolder surfaceHolder;
    /**
     * These size the camera preview and still picture and are the dimensions passed to rotateNV21.
     * detectFaceCount is called with the literal sizes 720 and 1280, the rotated form of these, so
     * changing either value means changing that call as well.
     */
    public int previewWidth = 1280;
    public int previewHeight = 720;
    public Button takePictureButton;

    /**
     * Loaded from the "facecontext" preference in onCreate, with -1 when the key is absent.
     */
    public long faceContext = -1L;
    public boolean isEnrollClick;
    public int userId;
    public int userUid;
    public String userName;
    /**
     * The submit handler builds this before it starts the upload, and enrollUser reads it after
     * the upload completes. It must therefore be assigned before uploadPhotoToAws is called, or
     * the server receives an empty name.
     */
    public String photoFileName = "";
    /**
     * bindUserInfo shows the no-face icon when this is 0 and the has-face icon for any other
     * value.
     */
    public int hasFace;
    public String employeeId;
    /**
     * Capacity 1: PreviewFrameCallback uses offer, so while one frame waits for the detector,
     * newer frames are dropped rather than queued. The detector therefore works on at most one
     * pending frame and never builds up a backlog.
     */
    public ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<>(1);
    /**
     * Cleared and refilled with exactly one entry on each successful capture. The submit handler,
     * UploadListener and enrollUser all read index 0, so none of them may run before a capture has
     * succeeded.
     */
    public ArrayList<UserEnrollDetails> enrollDetailsList = new ArrayList<>();
    /**
     * Both are assigned on CameraLooperThread and read in onDestroyView on the main thread, hence
     * volatile.
     */
    private volatile FaceDetectThread faceDetectThread;
    private volatile Looper cameraLooper;
    /**
     * Stays -1 until an upload starts. UploadListener.onStateChanged ignores every transfer whose
     * id differs from this one.
     */
    private int currentUploadId = -1;

    public EnrollFaceFragment() {
    }

    /**
     * Only the name, the two ids, the face flag and the employee ID are stored. detail, flag and
     * doors are accepted but not kept.
     */
    public EnrollFaceFragment(String userName, int userId, String detail, int hasFace, int flag,
                              ArrayList<DoorObject> doors, int userUid, String employeeId) {
        this.userName = userName;
        this.userId = userId;
        this.hasFace = hasFace;
        this.userUid = userUid;
        this.employeeId = employeeId;
    }

    /**
     * Shrinks the bitmap so its longer side is at most maxSize and keeps the aspect ratio, then
     * inserts it into MediaStore. For example, a 1280x720 capture with maxSize 1080 has ratio
     * 1.7778, giving width 1080 and height (int)(1080 / 1.7778) = 607.
     */
    public Uri saveScaledBitmap(Bitmap originalBitmap, int maxSize) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // Bitmaps already within maxSize on both sides are stored at their original size. The
        // method never enlarges.
        if (originalWidth > maxSize || originalHeight > maxSize) {
            float aspectRatio = (float) originalWidth / originalHeight;
            // A ratio above 1 (landscape) pins the width to maxSize. Portrait and square images
            // pin the height, so 720x1280 becomes 607x1080 and 2000x2000 becomes 1080x1080.
            if (aspectRatio > 1) {
                originalWidth = maxSize;
                originalHeight = (int) (maxSize / aspectRatio);
            } else {
                originalHeight = maxSize;
                originalWidth = (int) (maxSize * aspectRatio);
            }
            originalBitmap = Bitmap.createScaledBitmap(originalBitmap, originalWidth, originalHeight, true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        Log.e("enrollUser_resize",""+originalBitmap.getWidth()+"/"+originalBitmap.getHeight());
        // Insert the bitmap into the MediaStore and return its content Uri
        File myDir = new File(PrefsUtils.appendToString(new StringBuilder(), "/Pictures"));
        if (!myDir.exists()) {
            myDir.mkdir();
        }
        String fname = "Title_" + System.currentTimeMillis();
        // insertImage stores the bitmap in the shared image collection under a
        // millisecond-timestamp title and returns the new item's URI as a string. The submit
        // handler passes that URI to getPathFromUri to get a file path it can upload.
        String path = MediaStore.Images.Media.insertImage(requireActivity().getContentResolver(), originalBitmap, fname, null);

   return     Uri.parse(path);
    }
    /**
     * Camera preview callback that hands each raw frame to the detector queue. Frames that arrive
     * while the queue is full are discarded.
     */
    public class PreviewFrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            EnrollFaceFragment.this.frameQueue.offer(data);
        }
    }

    /**
     * Background detection loop. It counts faces in each queued frame and publishes the count.
     * When a capture is armed and the first face is live enough, it identifies the face against
     * enrolled templates and either takes a still picture or shows a duplicate-face error.
     */
    public class FaceDetectThread extends Thread {
        public FaceDetectThread() {
        }
        @Override
        public void run() {
            // Runs until interrupted. onDestroyView interrupts the thread, which makes take()
            // throw and the catch below break out.
            while (true) {
                try {
                    // Blocks until the preview callback delivers a frame.
                    byte[] frameData = EnrollFaceFragment.this.frameQueue.take();
                    byte[] rotatedData = new byte[frameData.length];
                    // Rotating by 270 degrees swaps the axes, so the 1280x720 preview frame
                    // becomes 720 wide and 1280 tall, matching the sizes given to detectFaceCount.
                    // The output buffer has the input's length because rotation does not change
                    // the pixel count.
                    ImageConverter.rotateNV21(frameData, rotatedData, EnrollFaceFragment.this.previewWidth, EnrollFaceFragment.this.previewHeight, 270, true);
                    int detectedFaceCount = FaceEngine.getInstance().detectFaceCount(rotatedData, 720, 1280);

                    if (detectedFaceCount > 0) {
                        // The button handlers read this count to decide whether a face is present.
                        // A fresh editor is used for each frame, and apply writes asynchronously.
                        EnrollFaceFragment.this.sharedPrefs.edit().putInt("detectedface", detectedFaceCount).apply();
                        // Only the first face's context is requested. contextId is captured so the
                        // picture callback can later ask FaceEngine whether that face was masked.
                        long[] darray = FaceEngine.getInstance().getFaceContexts(1);
                        long contextId = darray[0]; // Store the detected face context

                        // Check if the liveness score exceeds the threshold and face capture is requested
                        if (FaceEngine.getInstance().getLivenessScore(darray[0]) > AppConfig.lowerBound && EnrollFaceFragment.this.faceCaptureRequested) {
                            // If extraction returns null, faceCaptureRequested stays true and the
                            // next frame that passes liveness tries again.
                            byte[] template = FaceEngine.getInstance().extractTemplate(darray[0]);
                            if (template != null) {
                                IdentifyResult result = FaceEngine.getInstance().identify(template);
                                // Cleared after identify returns, so one armed capture leads to at
                                // most one identify and one picture or error dialog.
                                EnrollFaceFragment.this.faceCaptureRequested = false;
                                if (result != null) {
                                    // personId is parsed as an int and compared with this user's
                                    // UID. A match means the face already belongs to this user, so
                                    // re-enrolment goes ahead. Any other id takes the duplicate
                                    // branch below.
                                    if (Integer.parseInt(result.personId) == EnrollFaceFragment.this.userUid) {
                                        // User already enrolled in this user ID, trigger capture and submission
                                        EnrollFaceFragment.this.camera.takePicture(null, null, new Camera.PictureCallback() {
                                            @Override
                                            public void onPictureTaken(byte[] bArr, Camera camera) {
                                                try {
                                                    // The JPEG is decoded, and the matrix applies
                                                    // preScale first, so the image is mirrored
                                                    // horizontally and then rotated 90 degrees. Scaling
                                                    // it to its own size leaves the dimensions unchanged
                                                    // before the transform is applied.
                                                    Bitmap originalBitmap = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
                                                    Matrix matrix = new Matrix();
                                                    matrix.postRotate(90);
                                                    matrix.preScale(-1.0f, 1.0f);
                                                    Bitmap correctedBitmap = Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth(), originalBitmap.getHeight(), true);
                                                    correctedBitmap = Bitmap.createBitmap(correctedBitmap, 0, 0, correctedBitmap.getWidth(), correctedBitmap.getHeight(), matrix, true);

                                                    // Two templates are kept: the one from the live
                                                    // preview frame and one extracted from the still
                                                    // picture. Both are Base64-encoded for the request.
                                                    byte[] photoTemplate = FaceEngine.getInstance().extractFromBitmap(correctedBitmap);
                                                    String encodedLiveTemplate = Base64.encodeToString(template, 2);
                                                    String encodedPhotoTemplate = Base64.encodeToString(photoTemplate, 2);
                                                    Log.e("encodedPhotoTemplate", encodedPhotoTemplate);

                                                    UserEnrollDetails userDetails = new UserEnrollDetails(userId, userName, template, encodedLiveTemplate, encodedPhotoTemplate, correctedBitmap);
                                                    // The mask status is taken from the preview-frame
                                                    // face context recorded before the picture was
                                                    // taken.
                                                    userDetails.setMastStatus(FaceEngine.getInstance().isMasked(contextId));

                                                    // Add the user details to the list
                                                    enrollDetailsList.clear();
                                                    enrollDetailsList.add(userDetails);

                                                    previewImage.setImageBitmap(correctedBitmap);
                                                    previewImage.setVisibility(View.VISIBLE);
                                                    progressSpinner.setVisibility(View.GONE);
                                                    takePictureButton.setVisibility(View.GONE);
                                                    submitButton.setVisibility(View.VISIBLE);
                                                    retryButton.setVisibility(View.VISIBLE);
                                                    // Lifts the window flag that the button handlers set
                                                    // to block touches, now that submit and retry are
                                                    // shown.
                                                    requireActivity().getWindow().clearFlags(16);

                                                } catch (Exception e) {
                                                    requireActivity().getWindow().clearFlags(16);
                                                    progressSpinner.setVisibility(View.GONE);
                                                    requireActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String message = getResources().getString(R.string.msg_enroll_fail).replace("@NAME@", userName);
                                                            new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE)
                                                                    .setTitleText(getResources().getString(R.string.dialog_title_enrollfail))
                                                                    .setConfirmText(getResources().getString(R.string.ok))
                                                                    .setContentText(message)
                                                                    .setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(KAlertDialog sDialog) {
                                                                            // takePicture stops the preview, so it is restarted
                                                                            // before the user can try again.
                                                                            EnrollFaceFragment.this.camera.startPreview();
                                                                            sDialog.dismissWithAnimation();
                                                                        }
                                                                    }).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                    } else {
                                        // User already enrolled in another ID, show failure message
                                        requireActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The face matched a different enrolled person, so
                                                // enrolment is refused. No picture is taken, and
                                                // confirming only restarts the preview and hides the
                                                // spinner.
                                                String message = getResources().getString(R.string.msg_enroll_fail_duplicate).replace("@NAME@", userName);
                                                new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE)
                                                        .setTitleText(getResources().getString(R.string.dialog_title_enrollfail))
                                                        .setConfirmText(getResources().getString(R.string.ok))
                                                        .setContentText(message)
                                                        .setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
                                                            @Override
                                                            public void onClick(KAlertDialog sDialog) {
                                                                camera.startPreview();
                                                                progressSpinner.setVisibility(View.INVISIBLE);
                                                                sDialog.dismissWithAnimation();
                                                            }
                                                        }).show();
                                            }
                                        });
                                    }
                                } else {
                                    // User not enrolled in any ID, proceed with capture and submission
                                    EnrollFaceFragment.this.camera.takePicture(null, null, new Camera.PictureCallback() {
                                        @Override
                                        public void onPictureTaken(byte[] bArr, Camera camera) {
                                            try {
                                                Bitmap originalBitmap = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
                                                Matrix matrix = new Matrix();
                                                matrix.postRotate(90);
                                                matrix.preScale(-1.0f, 1.0f);
                                                Bitmap correctedBitmap = Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth(), originalBitmap.getHeight(), true);
                                                correctedBitmap = Bitmap.createBitmap(correctedBitmap, 0, 0, correctedBitmap.getWidth(), correctedBitmap.getHeight(), matrix, true);

                                                byte[] photoTemplate = FaceEngine.getInstance().extractFromBitmap(correctedBitmap);
                                                String encodedLiveTemplate = Base64.encodeToString(template, 2);
                                                String encodedPhotoTemplate = Base64.encodeToString(photoTemplate, 2);

                                                UserEnrollDetails userDetails = new UserEnrollDetails(userId, userName, template, encodedLiveTemplate, encodedPhotoTemplate, correctedBitmap);
                                                userDetails.setMastStatus(FaceEngine.getInstance().isMasked(contextId));

                                                // Add the user details to the list
                                                enrollDetailsList.clear();
                                                enrollDetailsList.add(userDetails);

                                                previewImage.setImageBitmap(correctedBitmap);
                                                previewImage.setVisibility(View.VISIBLE);
                                                progressSpinner.setVisibility(View.GONE);
                                                takePictureButton.setVisibility(View.GONE);
                                                submitButton.setVisibility(View.VISIBLE);
                                                retryButton.setVisibility(View.VISIBLE);
                                                requireActivity().getWindow().clearFlags(16);

                                            } catch (Exception e) {
                                                requireActivity().getWindow().clearFlags(16);
                                                progressSpinner.setVisibility(View.GONE);
                                                requireActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String message = getResources().getString(R.string.msg_enroll_fail).replace("@NAME@", userName);
                                                        new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE)
                                                                .setTitleText(getResources().getString(R.string.dialog_title_enrollfail))
                                                                .setConfirmText(getResources().getString(R.string.ok))
                                                                .setContentText(message)
                                                                .setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
                                                                    @Override
                                                                    public void onClick(KAlertDialog sDialog) {
                                                                        EnrollFaceFragment.this.camera.startPreview();
                                                                        sDialog.dismissWithAnimation();
                                                                    }
                                                                }).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        }

                    } else {
                        // Publishing 0 makes the capture and submit buttons refuse with a no-face
                        // or enrol-fail dialog.
                        EnrollFaceFragment.this.sharedPrefs.edit().putInt("detectedface", 0).apply();
                        Log.d("detected face", "" + detectedFaceCount);
                    }

                } catch (InterruptedException e) {
                    // Interruption is the only exit from the loop.
                    break;
                } catch (Exception e2) {
                    // Any other failure in a frame is logged and the loop continues with the next
                    // frame.
                    Log.d("ENRROL", e2.getMessage());
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Prepares a Looper on its own thread, starts the detector, then loops until onDestroyView
     * quits cameraLooper, which ends this thread.
     */
    public class CameraLooperThread extends Thread {
        public CameraLooperThread() {
        }

        @Override
        public void run() {
            Looper.prepare();
            EnrollFaceFragment.this.cameraLooper = Looper.myLooper();
            // The detector is created here and not in onViewCreated, so faceDetectThread becomes
            // non-null only after this thread has started.
            EnrollFaceFragment.this.faceDetectThread = new FaceDetectThread();
            EnrollFaceFragment.this.faceDetectThread.start();
            Looper.loop();
        }
    }

    /**
     * Starts the S3 upload of the saved photo under a key built from the company ID and the file
     * name. The result arrives through UploadListener, which calls enrollUser on completion. Every
     * failure here clears the touch block, closes the processing dialog and shows the network
     * error.
     */
    public final void uploadPhotoToAws(String filePath, String fileName) {
        // getPathFromUri returns null when it cannot resolve the MediaStore URI, which ends the
        // submit here.
        if (filePath == null) {
            requireActivity().getWindow().clearFlags(16);
            dismissProcessingDialog();
            showNetworkError();
            Log.e("uploadPhotoToAWS", "filePath null");
            return;
        }
        try {
            this.transferUtility = LocaleUtils.getTransferUtility(requireContext());
            // Unfinished uploads already known to TransferUtility get a new listener. Their ids
            // differ from currentUploadId, so their state changes are ignored, but their onError
            // callbacks still show the error dialog.
            this.uploadObservers = this.transferUtility.getTransfersWithType(TransferType.UPLOAD);
            for (TransferObserver observer : this.uploadObservers) {
                if (!TransferState.COMPLETED.equals(observer.getState()) && !TransferState.FAILED.equals(observer.getState()) && !TransferState.CANCELED.equals(observer.getState())) {
                    observer.setTransferListener(new UploadListener());
                }
            }
            File file = new File(filePath);
            try {
                // The company ID comes from the local database for this UID. A value of 0 is
                // treated as a failure and no upload starts.
                int companyId = EnrollFaceFragment.this.databaseHelper.getCompanyID(EnrollFaceFragment.this.database, EnrollFaceFragment.this.userUid);

                if (companyId != 0) {
                    Log.d("beginUpload_link_SIT", "http://static.vendor.example/accessmobile/qfmaster/" + companyId + fileName);
                    TransferObserver uploadObserver;
                    // CommonUtils.isLiveServerEnabled() chooses one of two buckets. The object key
                    // has the form accessmobile/qfmaster/<companyId>/<fileName>, and the object is
                    // public-read.
                    if (CommonUtils.isLiveServerEnabled()) {
                        uploadObserver = transferUtility.upload("files.vendor.example", "accessmobile/qfmaster/" + companyId + "/" + fileName, file, CannedAccessControlList.PublicRead);
                    } else {
                        uploadObserver = transferUtility.upload("static.vendor.example", "accessmobile/qfmaster/" + companyId + "/" + fileName, file, CannedAccessControlList.PublicRead);
                    }
                    EnrollFaceFragment.this.uploadObservers.add(uploadObserver);
                    // The id is recorded before the listener is attached, so the listener's id
                    // filter accepts this transfer.
                    EnrollFaceFragment.this.currentUploadId = uploadObserver.getId();
                    uploadObserver.setTransferListener(new EnrollFaceFragment.UploadListener());
                } else {
                    requireActivity().getWindow().clearFlags(16);
                    dismissProcessingDialog();
                    showNetworkError();
                }

            } catch (Exception e) {
                requireActivity().getWindow().clearFlags(16);
                dismissProcessingDialog();
                showNetworkError();
                Log.d("beginUpload_exception", e.getMessage());
            }
        } catch (Exception e2) {
            requireActivity().getWindow().clearFlags(16);
            dismissProcessingDialog();
            showNetworkError();
            Log.e("beginUpload_initialize_exception", e2.getMessage());
        }


    }

    /**
     * Static wrapper around dismissProcessingDialog, used from the anonymous callbacks.
     */
    public static void hideDialog(EnrollFaceFragment fragment) {
        fragment.dismissProcessingDialog();
    }

    /**
     * Sends the live template, mask status and uploaded photo name for this UID to the server. It
     * runs only after the photo upload has completed. A null bitmap or template ends the flow with
     * the network error before any request is made.
     */
    public void enrollUser(String liveTemplates, String PhotoTemplates, Bitmap bitmap, int mastStatus) {
        if (bitmap == null || liveTemplates == null || PhotoTemplates == null) {
            requireActivity().getWindow().clearFlags(16);
            dismissProcessingDialog();
            showNetworkError();
            return;
        }
        // The login token is read from the "loginToken" preference and may be null if it was never
        // stored.
        String accessToken = this.sharedPrefs.getString("loginToken", null);
        new ApiServiceFactory().createPublicService(requireContext()).enrollFace(new EnrollDetails(CommonUtils.getMobileId(requireContext()), this.userUid, liveTemplates, mastStatus, this.photoFileName), accessToken, "2")
                .enqueue(new Callback<ReturnValue>() {
            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                requireActivity().getWindow().clearFlags(16);
                EnrollFaceFragment.hideDialog(EnrollFaceFragment.this);
                EnrollFaceFragment.this.showNetworkError();
                Log.e("enrollUser", "" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                // Three outcomes. A successful HTTP response with code 0 completes enrolment. Any
                // other body code shows the network error and logs the code. An HTTP error or
                // empty body shows the same error and logs the HTTP status.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getCode().intValue() == 0) {
                        new Gson().toJson(response.body().getReturnValue());
                        // Stores the Base64 live template against this UID in the local database.
                        EnrollFaceFragment.this.databaseHelper.updateTemplate(EnrollFaceFragment.this.database, liveTemplates, EnrollFaceFragment.this.userUid);
                        // Removing before adding leaves FaceEngine with only the newly captured
                        // raw template for this UID, taken from the single entry in
                        // enrollDetailsList.
                        FaceEngine.getInstance().removeTemplate(EnrollFaceFragment.this.userUid);
                        FaceEngine.getInstance().addTemplate(EnrollFaceFragment.this.userUid, EnrollFaceFragment.this.enrollDetailsList.get(0).getFeature());
                        EnrollFaceFragment.this.dismissProcessingDialog();
                        requireActivity().getWindow().clearFlags(16);
                        new KAlertDialog(requireActivity(), KAlertDialog.SUCCESS_TYPE).setTitleText(getResources().getString(R.string.dialog_title_enrollsuccess)).setConfirmText(getResources().getString(R.string.ok)).setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(KAlertDialog sDialog) {
                                // When the success dialog is confirmed, the "pendingSync" flag is
                                // set and setTemplateAdded is called with 0 for this UID.
                                PrefsUtils.putBoolean(EnrollFaceFragment.this.sharedPrefs, "pendingSync", true);
                                EnrollFaceFragment.this.databaseHelper.setTemplateAdded(EnrollFaceFragment.this.database, EnrollFaceFragment.this.userUid, 0);
                                // Pops this screen, then replaces the container with a new
                                // UserListFragment, which is also added to the back stack.
                                EnrollFaceFragment.this.getFragmentManager().popBackStack();
                                sDialog.dismiss();
                                androidx.fragment.app.FragmentTransaction transaction = EnrollFaceFragment.this.getFragmentManager().beginTransaction();
                                UserListFragment userListFragment = new UserListFragment();
                                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                                transaction.replace(R.id.fragment_container, userListFragment, null);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        }).show();
                        return;
                    }
                    requireActivity().getWindow().clearFlags(16);
                    EnrollFaceFragment.hideDialog(EnrollFaceFragment.this);
                    EnrollFaceFragment.this.showNetworkError();
                    Log.e("enrollUser", "" + response.body().getCode());
                    return;
                }
                requireActivity().getWindow().clearFlags(16);
                EnrollFaceFragment.hideDialog(EnrollFaceFragment.this);
                EnrollFaceFragment.this.showNetworkError();
                Log.e("enrollUser", "" + response.code());
            }
        });
    }




    /**
     * Watches S3 transfer events. Completion of the current upload leads to enrollUser; errors and
     * failed, cancelled or network-disconnect states end the flow with the network error.
     */
    public class UploadListener implements TransferListener {
        public UploadListener() {
        }

        @Override
        public void onError(int id, Exception e) {
            // Unlike onStateChanged, this callback does not filter by id, so an error on any
            // watched transfer shows the error dialog.
            Log.e("UPLOADLISTENER", "Error during upload: " + id, e);
            EnrollFaceFragment.this.requireActivity().getWindow().clearFlags(16);
            EnrollFaceFragment.hideDialog(EnrollFaceFragment.this);
            EnrollFaceFragment.this.showNetworkError();
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            // Only the transfer started by the latest uploadPhotoToAws call may trigger enrolment.
            if (id != EnrollFaceFragment.this.currentUploadId) {
                return;
            }
            if (newState == TransferState.COMPLETED) {
                EnrollFaceFragment.this.enrollUser(EnrollFaceFragment.this.enrollDetailsList.get(0).getEncodedLiveTemplate(), EnrollFaceFragment.this.enrollDetailsList.get(0).getEncodedPhotoTemplate(), EnrollFaceFragment.this.enrollDetailsList.get(0).getRotatedBitmap(), EnrollFaceFragment.this.enrollDetailsList.get(0).getMastStatus());
            } else if (newState == TransferState.FAILED || newState == TransferState.CANCELED || newState == TransferState.PENDING_NETWORK_DISCONNECT) {
                EnrollFaceFragment.this.requireActivity().getWindow().clearFlags(16);
                EnrollFaceFragment.hideDialog(EnrollFaceFragment.this);
                EnrollFaceFragment.this.showNetworkError();
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d("UPLOADLISTENER", bytesCurrent + " / " + bytesTotal);
        }
    }

    /**
     * Checks isShowing, so failure paths can call it whether or not the processing dialog was ever
     * opened.
     */
    public final void dismissProcessingDialog() {
        if (this.processingDialog.isShowing()) {
            this.processingDialog.dismiss();
        }
    }

    /**
     * Shows a generic enrolment-failed error with no confirm listener, so unlike the capture
     * errors it does not restart the camera preview.
     */
    public final void showNetworkError() {
        new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE).setTitleText(getResources().getString(R.string.dialog_title_enrollfail)).setContentText(getResources().getString(R.string.dialog_network_error_message)).show();

    }

    /**
     * Wires the four buttons: enrol opens capture mode, capture arms the detector, retry returns
     * to capture mode, and submit uploads and enrols the captured face.
     */
    public void setButtonListeners() {
        this.enrolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches from the enrol prompt to capture mode, with only the capture button
                // visible.
                EnrollFaceFragment.this.accessDetailGroup.setVisibility(View.GONE);
                EnrollFaceFragment.this.enrolFaceGroup.setVisibility(View.VISIBLE);
                EnrollFaceFragment.this.enrolButton.setVisibility(View.GONE);
                EnrollFaceFragment.this.submitButton.setVisibility(View.GONE);
                EnrollFaceFragment.this.retryButton.setVisibility(View.GONE);
                EnrollFaceFragment.this.takePictureButton.setVisibility(View.VISIBLE);
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 16: block touches on the window while processing
                requireActivity().getWindow().setFlags(16, 16);

                // Checks the live face count at click time, not the count when the picture was
                // taken. With no face in view, submit shows the enrol-fail dialog.
                if (sharedPrefs.getInt("detectedface", 0) > 0) {
                    // Submit becomes visible only after a successful capture, which is what makes
                    // index 0 present here.
                    final UserEnrollDetails userDetails = enrollDetailsList.get(0); // Get the first UserEnrollDetails object

                    // If the local database already holds a template for this UID, the user must
                    // confirm replacing it.
                    boolean isDuplicate = databaseHelper.isTemplateExist(database, userUid); // Check whether a face template already exists for this user

                    if (isDuplicate) {
                        String message = getResources().getString(R.string.msg_enroll_face_duplicate).replace("@NAME@", userName);

                        new KAlertDialog(requireContext(), KAlertDialog.CUSTOM_IMAGE_TYPE)
                                .setTitleText(getResources().getString(R.string.dialog_title_templateexisted))
                                .setConfirmText(getResources().getString(R.string.ok))
                                .setCancelText(getResources().getString(R.string.btnCancel))
                                .setContentText(message)
                                .setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(KAlertDialog sDialog) {
                                        // Blocks touches again because the touch block was lifted
                                        // right after this dialog was shown.
                                        requireActivity().getWindow().setFlags(16, 16);
                                        // On this path the photo name and the "enrollRequestUID"
                                        // preference use the UID looked up from the captured user
                                        // ID instead of userUid.
                                        int uiduplicated = databaseHelper.getUIDbyUserID(database, userDetails.getUserID());
                                        processingDialog.show();
                                        try {

                                            Uri tempUri = saveScaledBitmap(enrollDetailsList.get(0).getRotatedBitmap(), 1080);
                                            String filePath = getPathFromUri(requireActivity(), tempUri);
                                            sharedPrefs.edit().putInt("enrollRequestUID", uiduplicated).apply();

                                            // The timestamp uses 14 digits in GMT, so the name has
                                            // the form <mobileId>_<uid>_<yyyyMMddHHmmss> followed
                                            // by the extension.
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                                            formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
                                            String mobileId = CommonUtils.getMobileId(requireContext());
                                            photoFileName = mobileId + "_" + uiduplicated + "_" + formatter.format(new Date());

                                            String photoUrl = filePath;
                                            // The extension is everything from the last dot of the
                                            // resolved path, so ".../Title_123.jpg" gives ".jpg".
                                            // A null path leaves no extension, and
                                            // uploadPhotoToAws then reports the error.
                                            String photoExtension = photoUrl != null ? photoUrl.substring(photoUrl.lastIndexOf(".")) : "";
                                            photoFileName = photoFileName + photoExtension;

                                            Log.e("photoFileName", photoFileName);
                                            uploadPhotoToAws(filePath, photoFileName);
                                        } catch (URISyntaxException e) {
                                            e.printStackTrace();
                                        }
                                        // The dialog closes right after the upload starts. The
                                        // outcome is reported later by UploadListener.
                                        sDialog.dismissWithAnimation();
                                    }
                                })
                                .setCancelClickListener(new KAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(KAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        // Cancelling the replacement goes back to capture mode
                                        // through the retry handler.
                                        retryButton.performClick();
                                    }
                                })
                                .show();

                        // Lifted immediately so the replace-or-cancel dialog can be tapped.
                        requireActivity().getWindow().clearFlags(16);
                    } else {
                        // No existing template: the processing dialog opens and the upload starts
                        // at once, with touches blocked until an upload or enrol callback clears
                        // the flag.
                        processingDialog.show();
                        try {

                            Uri tempUri = saveScaledBitmap(enrollDetailsList.get(0).getRotatedBitmap(), 1080);
                            String filePath = getPathFromUri(requireActivity(), tempUri);

                            sharedPrefs.edit().putInt("enrollRequestUID", userUid).apply();

                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                            formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
                            String mobileId = CommonUtils.getMobileId(requireContext());
                            photoFileName = mobileId + "_" + userUid + "_" + formatter.format(new Date());
                            String photoUrl = filePath;
                            String photoExtension = photoUrl != null ? photoUrl.substring(photoUrl.lastIndexOf(".")) : "";
                            photoFileName = photoFileName + photoExtension;
                            Log.e("photoFileName", photoFileName);
                            uploadPhotoToAws(filePath, photoFileName);

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    requireActivity().getWindow().clearFlags(16);
                    String message = getResources().getString(R.string.msg_enroll_fail).replace("@NAME@",  userName);
                    new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE)
                            .setTitleText(getResources().getString(R.string.dialog_title_enrollfail))
                            .setContentText(message)
                            .setConfirmText(getResources().getString(R.string.ok))
                            .show();
                }
            }
        });


      this.takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capturing only arms faceCaptureRequested. The picture is taken on the detector
                // thread once a later frame passes liveness and yields a template. The touch block
                // is lifted right away on both branches.
                requireActivity().getWindow().setFlags(16, 16);
                if (EnrollFaceFragment.this.sharedPrefs.getInt("detectedface", 0) > 0) {
                    EnrollFaceFragment.this.progressSpinner.setVisibility(View.VISIBLE);
                    EnrollFaceFragment.this.faceCaptureRequested = true;
                    requireActivity().getWindow().clearFlags(16);
                    return;
                }
                requireActivity().getWindow().clearFlags(16);
                String message = getResources().getString(R.string.msg_enroll_fail).replace("@NAME@", EnrollFaceFragment.this.userName);
                new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE).setTitleText(getResources().getString(R.string.dialog_title_nofacedetected)).setContentText(message).setConfirmText(getResources().getString(R.string.ok)).show();
            }
        });
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview image is visible only after a capture, and takePicture stopped the
                // camera preview, so the preview is restarted only in that case.
                if (EnrollFaceFragment.this.previewImage.getVisibility() == View.VISIBLE) {
                    EnrollFaceFragment.this.previewImage.setVisibility(View.INVISIBLE);
                    EnrollFaceFragment.this.camera.startPreview();
                }
                EnrollFaceFragment.this.takePictureButton.setVisibility(View.VISIBLE);
                EnrollFaceFragment.this.submitButton.setVisibility(View.GONE);
                EnrollFaceFragment.this.retryButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the header with the user's photo, name, face icon and ID, and chooses the starting
     * mode. The photo URL and gender are read from the database on the calling thread, and the
     * Glide load is posted to the main looper.
     */
    public void bindUserInfo() {
        final String photoURL = this.databaseHelper.getPhotoURLbyUID(this.database, this.userUid);
        final String strGender = this.databaseHelper.getGenderbyUserID(this.database, this.userUid);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null photo URL loads nothing.
                if (photoURL != null) {
                    int placeholder;
                    RequestBuilder<android.graphics.drawable.Drawable> fullModelLoad;
                    if (!photoURL.equalsIgnoreCase("")) {
                        // A non-empty URL is loaded from one of two S3 locations, chosen the same
                        // way as the upload bucket, with the male default as placeholder.
                        placeholder = R.drawable.default_photo_male_user;
                        if (CommonUtils.isLiveServerEnabled()) {
                            fullModelLoad = Glide.with(EnrollFaceFragment.this.requireContext()).load(CommonUtils.fileUrl("https://s3.amazonaws.com/files.vendor.example/userphoto/" + photoURL));
                        } else {
                            fullModelLoad = Glide.with(EnrollFaceFragment.this.requireContext()).load(CommonUtils.fileUrl("https://s3.amazonaws.com/static.vendor.example/userphoto/" + photoURL));
                        }
                    } else {
                        // An empty URL with gender "male" or blank returns early, leaving whatever
                        // image the layout holds. Any other gender loads the female default image.
                        if (strGender.equalsIgnoreCase("male") || strGender.equalsIgnoreCase("")) {
                            return;
                        }
                        placeholder = R.drawable.default_photo_female_user;
                        fullModelLoad = Glide.with(EnrollFaceFragment.this.requireContext()).load(Integer.valueOf(R.drawable.default_photo_female_user));
                    }
                    fullModelLoad.placeholder(placeholder).into(EnrollFaceFragment.this.profileImage);
                }
            }
        });

        this.nameText.setText(this.userName);


        if (this.hasFace == 0) {
            this.credentialImage.setImageResource(R.drawable.icn_noface);
        } else {
            this.credentialImage.setImageResource(R.drawable.icn_hasface);
        }
        this.credentialQrImage.setVisibility(View.INVISIBLE);

        // When isEnrollClick is true, the screen opens straight into capture mode and skips the
        // enrol button.
        if (this.isEnrollClick) {
            this.enrolButtonLayout.setVisibility(View.GONE);
            this.enrolFaceGroup.setVisibility(View.VISIBLE);
            this.accessDetailGroup.setVisibility(View.GONE);
            this.enrolButton.setVisibility(View.GONE);
            this.submitButton.setVisibility(View.GONE);
            this.retryButton.setVisibility(View.GONE);
            this.takePictureButton.setVisibility(View.VISIBLE);
        } else {
            this.enrolFaceGroup.setVisibility(View.GONE);
            this.accessDetailGroup.setVisibility(View.GONE);
            this.enrolButton.setVisibility(View.VISIBLE);
            this.submitButton.setVisibility(View.GONE);
            this.takePictureButton.setVisibility(View.GONE);
            this.retryButton.setVisibility(View.GONE);
        }


        // The "isDisplayEmployeeID" preference decides whether the label and value show the
        // employee ID or the numeric user ID.
        if (this.sharedPrefs.getBoolean("isDisplayEmployeeID", false)) {
            this.userIdLabel.setText(requireActivity().getText(R.string.label_record_employee_id));
            this.userIdText.setText(this.employeeId);
        } else {
            this.userIdLabel.setText(requireActivity().getText(R.string.label_record_user_id));
            this.userIdText.setText(String.valueOf(this.userId));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle. A missing "isEnrollClick" key
        // reads as false.
        this.isEnrollClick = getArguments().getBoolean("isEnrollClick");
        return inflater.inflate(R.layout._face_fragment_user, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every preference key in this class is read from and written to this "system_preference"
        // file.
        this.sharedPrefs = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);

        PrefsUtils.putString(this.sharedPrefs, "admin_atFragment", "USERENROLL");
        this.faceContext = this.sharedPrefs.getLong("facecontext", -1L);
        this.databaseHelper = DatabaseHelper.getInstance(requireContext());
        this.database = this.databaseHelper.getWritableDatabase();
        // A single processing dialog is created here and reused for every submit. It is shown by
        // the submit handlers and closed by dismissProcessingDialog.
        this.processingDialog = new KAlertDialog(requireContext(), KAlertDialog.PROGRESS_TYPE);
        this.processingDialog.setTitleText("Processing");
        this.processingDialog.showCancelButton(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // bindViews must run first because bindUserInfo and setButtonListeners use the views it
        // assigns. The detector threads start last.
        bindViews(view);
        bindUserInfo();
        setButtonListeners();
        new CameraLooperThread().start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Interrupting ends FaceDetectThread's blocking take. Quitting the looper lets
        // CameraLooperThread return from Looper.loop.
        if (this.faceDetectThread != null) {
            this.faceDetectThread.interrupt();
        }
        if (this.cameraLooper != null) {
            this.cameraLooper.quit();
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opens camera 1 and rotates the display by 90 degrees.
            this.camera = Camera.open(1);
            this.camera.setDisplayOrientation(90);
            this.camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = this.camera.getParameters();
            // The frames this format produces are handed to rotateNV21 in the detector.
            parameters.setPreviewFormat(17);
            parameters.setPreviewSize(this.previewWidth, this.previewHeight);
            // The still picture uses the same 1280x720 size as the preview.
            parameters.setPictureSize(this.previewWidth, this.previewHeight);
            this.camera.setParameters(parameters);
            this.camera.setPreviewCallback(new PreviewFrameCallback());
            this.camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.camera != null) {
            // The preview callback is removed before stopping and releasing, so no further frames
            // are queued from this camera. Setting camera to null marks it as released.
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Requests the camera permission with request code 1 only when no camera is open and the
     * permission check returns -1. It returns null on every path.
     */
    public final Void requestCameraPermission() {
        if (this.camera == null) {
            if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.CAMERA") == -1) {
                ActivityCompat.requestPermissions(requireActivity(), new String[]{"android.permission.CAMERA"}, 1);
                return null;
            }
            return null;
        }
        return null;
    }

    public void bindViews(View template) {
        // Applies a set of system UI visibility flags. When a change clears bit 4 of the
        // visibility value, the listener reapplies a related flag set.
        template.setSystemUiVisibility(5894);
        template.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & 4) == 0) {
                    template.setSystemUiVisibility(3846);
                }
            }
        });
        this.progressSpinner = template.findViewById(R.id.spin_kit);
        this.nameText = (TextView) template.findViewById(R.id.tv_name);
        this.userIdText = (TextView) template.findViewById(R.id.tv_userid);
        this.userIdLabel = (TextView) template.findViewById(R.id.label_userid);
        this.credentialImage = (ImageView) template.findViewById(R.id.ivCredential);
        this.credentialQrImage = (ImageView) template.findViewById(R.id.ivCredential_qr);
        ViewPager viewPager = (ViewPager) template.findViewById(R.id.viewPager);
        TabLayout tabLayout = (TabLayout) template.findViewById(R.id.tabDots);
        this.enrolButton = (Button) template.findViewById(R.id.btn_enrol);
        this.takePictureButton = (Button) template.findViewById(R.id.btn_takePicture);
        this.accessDetailGroup = (Group) template.findViewById(R.id.group_accessdetail);
        this.enrolFaceGroup = (Group) template.findViewById(R.id.group_enrolface);
        this.cameraView = template.findViewById(R.id.sv_camera);
        this.submitButton = (Button) template.findViewById(R.id.btn_submit);
        this.retryButton = (Button) template.findViewById(R.id.btn_retry);
        this.profileImage = (ImageView) template.findViewById(R.id.iv_profilepic);
        this.previewImage = (ImageView) template.findViewById(R.id.iv_preview);
        this.surfaceHolder = this.cameraView.getHolder();
        // Registering here is what triggers surfaceCreated, and with it the opening of the camera,
        // once the preview surface exists.
        this.surfaceHolder.addCallback(this);
        this.enrolButtonLayout = (LinearLayout) template.findViewById(R.id.ll_btn_enrol);
        requestCameraPermission();
    }


    /**
     * Turns a content or file URI into a filesystem path for the upload. It handles
     * external-storage, downloads and media document URIs, plain content URIs through the "_data"
     * column, and file URIs. It returns null when nothing matches.
     */
    @SuppressLint("NewApi")
    public String getPathFromUri(Context context, Uri uri) throws URISyntaxException {
        String selection;
        String[] selectionArgs;
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Document ids take the form volume:relative, so "primary:DCIM/a.jpg" resolves to
                // the external storage directory plus "/DCIM/a.jpg".
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // The downloads document id is parsed as a number and appended to the public
                // downloads URI, which is then queried like any content URI.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)).longValue());
                selection = null;
                selectionArgs = null;
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids take the form type:id. The type picks the image, video or
                // audio collection, and the id becomes the "_id=?" selection argument.
                String[] split2 = DocumentsContract.getDocumentId(uri).split(":");
                String type = split2[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split2[1]};
            } else {
                selection = null;
                selectionArgs = null;
            }
        } else {
            selection = null;
            selectionArgs = null;
        }
        // URIs that are not document URIs, such as the one MediaStore.insertImage returns, come
        // here and are queried with no selection. The "_data" column of the first row is returned.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            try {
                Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                try {
                    int column_index = cursor.getColumnIndexOrThrow("_data");
                    if (cursor.moveToFirst()) {
                        return cursor.getString(column_index);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Log.d("getPath_exception", e.getMessage());
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Null is returned for other schemes, an empty cursor or a failed query, and callers treat
        // it as a failed upload.
        return null;
    }
}
