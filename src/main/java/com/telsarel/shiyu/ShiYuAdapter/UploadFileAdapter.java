/*
 * Shows the images chosen for a question upload as thumbnails, loaded with Picasso from path
 * strings. setUploadFileList swaps in a new list and redraws. While the list is empty, the adapter
 * still reports one row, and that row binds with no image.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 问题上传图片文件的 recycleViewAdapter
 *
 */

public class UploadFileAdapter extends RecyclerView.Adapter<UploadFileAdapter.ItemView> {

    public UploadFileAdapter(Context context){
        this.context = context;
        // Starts with an empty list so that getItemCount works before any list is set.
        uploadFileList = new ArrayList<>();
    }

    private static final int REQUEST_GALLERY_CODE = 110;

    private Context context;

    private List<String> uploadFileList;


    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.upload_image_file_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {

        // Guards the extra row. With an empty list, position 0 is not below size 0, so nothing
        // loads and the ImageView keeps whatever the layout or an earlier bind left in it.
        if (position < uploadFileList.size()) {
            Picasso.get().load(uploadFileList.get(position)).into(holder.uploadImage);
        }


    }

    @Override
    public int getItemCount() {
        // Example: an empty list gives 1 row and a list of 3 gives 3 rows. The lone row for an
        // empty list is the one that onBindViewHolder leaves without an image.
        if (!uploadFileList.isEmpty()) {
            return uploadFileList.size();
        }else
            return 1;

    }

    public void setUploadFileList(List<String> uploadFileList) {
        this.uploadFileList = uploadFileList;
        notifyDataSetChanged();
    }

    static class ItemView extends RecyclerView.ViewHolder {

        private ImageView uploadImage;

        public ItemView(@NonNull View itemView) {
            super(itemView);

            uploadImage = itemView.findViewById(R.id.upload_file_item_image);

        }

    }

}
