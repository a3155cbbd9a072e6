/*
 * Backs a list view of users, inflating a fresh row for each position and filling the name, email
 * and number from the UserInfo. Each row also starts a request that POSTs the pass token and the
 * user's image name as JSON with basic auth. The image comes back as a file and is decoded into
 * the row's image view when it arrives. A user without an image name leaves the image view as
 * inflated.
 */
package com.elvitec.lookpass.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitec.lookpass.R;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersListAdapter extends BaseAdapter {
    private static final String TAG = UsersListAdapter.class.getSimpleName();

    private Context context;

    /**
     * Reassigned on every getView call; each download task gets its own holder as a parameter, so
     * a response lands on the row its request was started for.
     */
    private ViewHolder holder;

    private class ViewHolder {
        private ImageView imageView;
        private TextView nameText;
        private TextView emailText;
        public TextView userIdText;
        public UserInfo userInfo;
    }
    private ArrayList<UserInfo> userInfos;

    public UsersListAdapter(Context context, ArrayList<UserInfo> userInfos) {
        this.context = context;
        this.userInfos = userInfos;
    }

    public int getCount() {
        return userInfos.size();
    }

    public Object getItem(int position) {
        return userInfos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is not reused: each call inflates a new row and a new holder, and starts a
        // new image download.
        holder = new ViewHolder();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.list_users, null);

        holder.imageView = view.findViewById(R.id.image_account);
        holder.nameText = view.findViewById(R.id.text_name);
        holder.emailText = view.findViewById(R.id.text_email);
        holder.userIdText = view.findViewById(R.id.text_user_id);

        holder.nameText.setText(userInfos.get(position).firstName + " " + userInfos.get(position).lastName);
        holder.emailText.setText(userInfos.get(position).email);
        // The user number is shown in parentheses, e.g. 42 shows as "(42)".
        holder.userIdText.setText("(" + userInfos.get(position).userNumber + ")");
        holder.userInfo = userInfos.get(position);

        // The constructor does all the work, so the created object is not kept.
        new DownloadImageTask(holder);

        return view;
    }

    /**
     * Starts its request in the constructor; the request is asynchronous, so the constructor
     * returns before the image is set.
     */
    private class DownloadImageTask {

        DownloadImageTask(final ViewHolder holder) {

            if (holder.userInfo.imageName == null) {
                Log.d("DownloadImageTask", "No image");
                return;
            }

            String apiUrl = "https://api.example/serviceapi/ws/"
                    + context.getResources().getString(R.string.api_download_image_passport);

            // Request body: pass token and image name
            JSONObject jsonParams = new JSONObject();

            // If either put fails, no request is sent.
            try {
                jsonParams.put(context.getString(R.string.api_pass_token), Singleton.getInstance().passToken);
                jsonParams.put(context.getString(R.string.api_imagename), holder.userInfo.imageName);
            } catch (JSONException e) {
                Log.d("DownloadImageTask", "JSON Exception");
                return;
            }

            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setBasicAuth(context.getString(R.string.basic_auth_user), context.getString(R.string.basic_auth_password));

            Log.d(TAG, "URL: " + apiUrl);

            // The body is sent as UTF-8 text with the content type application/json.
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            // POST the JSON body and receive the image as a file
            httpClient.post(context, apiUrl, entity, "application/json", new FileAsyncHttpResponseHandler(context) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File response) {
                    // try-with-resources closes the stream on the response file; decodeStream
                    // returns null for data that is not an image, and passing null clears the
                    // view.
                    try (InputStream inputStream = new FileInputStream(response)) {
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        holder.imageView.setImageBitmap(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // On failure only the status code is logged, and the row keeps whatever image
                    // it had.
                    Log.d(TAG, "Status Code: " + statusCode);
                }
            });
        }
    }
}
