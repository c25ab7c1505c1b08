/*
 * Shows the user's shipping addresses and lets one be made the default. The list is fetched
 * through ShowAdressDataHttp on every resume, so it refreshes after other screens close. Replies
 * come back through the OnAddressInterface callbacks, which change mList in place and notify the
 * adapter. Tapping a row sends an update that marks that address as default, and onUpdateSuccess
 * copies the change into the local entries.
 */
package com.renvozo.mobile.club.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.adapter.AddressListAdapter;
import com.renvozo.mobile.club.author.ShowAdressDataHttp;
import com.renvozo.mobile.club.data.AddressInfo;
import com.renvozo.mobile.club.util.MeiosUtils;

import java.util.ArrayList;
import java.util.List;

public class AddressActivity extends BaseActivity implements View.OnClickListener,
        ShowAdressDataHttp.OnAddressInterface {

    private final String TAG = "AddressActivity";
    
    /**
     * The adapter is built over this list, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    List<AddressInfo> mList = new ArrayList<AddressInfo>();
    
    private AddressListAdapter mAdapter;
    private ListView mListView;
    
    private View mBottomArea;
    
    private ShowAdressDataHttp mShowAdressDataHttp;

    private int mPosition; //the press position
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        setStatusBarStyle();
        mShowAdressDataHttp = new ShowAdressDataHttp(this);
        mShowAdressDataHttp.setCallback(this);
        
        initBar();
        initView();
    }
    
    /**
     * Reloading here rather than in onCreate picks up changes made while another screen was on
     * top.
     */
    protected void onResume() {
        super.onResume();
        
        mShowAdressDataHttp.getAdressData();
    };
    
    private void initBar() {
        View titleBar = findViewById(R.id.mt_title_bar);
        TextView title = (TextView) titleBar.findViewById(R.id.mts_title);
        
        ImageView back = (ImageView) titleBar.findViewById(R.id.icon_back);
        title.setText(R.string.center_address);
        back.setOnClickListener(this);
    }
    
    private void initView() {
        mBottomArea = findViewById(R.id.address_bottom_area);
        mListView = (ListView) findViewById(R.id.activity_address_listview);
        mAdapter = new AddressListAdapter(this,mList);
        mListView.setAdapter(mAdapter);
        
        mBottomArea.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> pParent, View pView,
                    int pPosition, long pId) {
                // The tapped row's id and default flag "1" are set on the helper before
                // updateAddress sends them.
                mPosition = pPosition;
                String pID = mAdapter.getItemAddressId(pPosition);
                mShowAdressDataHttp.setAddressID(pID);
                mShowAdressDataHttp.setIsDefault("1");
                mShowAdressDataHttp.updateAddress();
            }
        });
    }
    
    @Override
    public void onClick(View pV) {
        switch (pV.getId()) {
        case R.id.icon_back:
            finish();
            break;
        case R.id.address_bottom_area:
            Intent intent = new Intent(this,NewAddressActivity.class);
            // The new address shows up through the onResume reload when this screen returns.
            startActivityForResult(intent, 0);
            break;
        default:
            break;
        }
    }

    @Override
    public void onShowSuccess(List<AddressInfo> pList) {
        // A null or empty result keeps the entries already shown.
        if(pList != null && pList.size() > 0){
            mList.clear();
            mList.addAll(pList);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onShowFailed(int pError, String pMessage) {
        MeiosUtils.showToast(this, pMessage);
    }

    @Override
    public void onCreateSuccess() {
    
    }

    @Override
    public void onCreateFailed(int pError, String pMessage) {
    
    }

    @Override
    public void onDeleteSuccess(String pID) {
       // Removes the entry whose id equals pID and redraws the list; an empty list is left
       // unchanged.
       MeiosUtils.showToast(this, R.string.delete_address_success);
       if(mList.size() >= 1){
           for(int i = 0;i < mList.size();i++){
               if(mList.get(i).getId().equals(pID)){
                   mList.remove(i);
                   mAdapter.notifyDataSetChanged();
               }
           }
       }else{
           return;
       }
    }

    @Override
    public void onDeleteFailed(int pError, String pMessage) {
       MeiosUtils.showToast(this, pMessage);
    }

    /**
     * Sets flag "1" on the entry whose id, parsed as an integer, equals pID and "0" on all others;
     * for example, pID 7 over ids "3" and "7" gives "0" and "1". For pID -1 no flags change, but
     * the list is still redrawn and the success toast still shows.
     */
    @Override
    public void onUpdateSuccess(int pID) {
        if(pID != -1){
            for(int i = 0;i < mList.size();i++){
                if(pID == Integer.valueOf(mList.get(i).getId())){
                    mList.get(i).setIsDefault("1");
                }else{
                    mList.get(i).setIsDefault("0");
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        MeiosUtils.showToast(this, R.string.set_default_address_success);       
    }

    @Override
    public void onUpdateFailed(int pError, String pMessage) {
        MeiosUtils.showToast(this, pMessage);
    }
    
}
