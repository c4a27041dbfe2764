/*
 * Dialog that lists the engine's pending SSL certificates, with a switch on each row to approve or
 * reject it. The adapter reads the count and each item from the Engine on every bind, so rows show
 * whatever is pending at that moment. notifiyCertificatesChanges posts a refresh through a
 * handler. Switch changes are written into each certificate's mApproved field. On any dismissal,
 * onDismiss calls finishCertificateApproval with true only if Done was pressed.
 */
package com.bosch.onsite.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bosch.onsite.R;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.SSLCertificate;

import java.util.ArrayList;

public class CertificateListFragment extends DialogFragment {
	@SuppressWarnings("unused")
	private static final String TAG = "ExportListFragment";
	
	/**
	 * Set in onCreateView and used again in onDismiss to report the outcome.
	 */
	Engine mEngine = null;
	private CertificateAdapter mAdapter = null;
	/**
	 * Certificates that have already been bound once; membership decides whether the
	 * approve-by-default rule still applies to a certificate.
	 */
	private ArrayList<SSLCertificate> mCertificates = new ArrayList<SSLCertificate>();
	
	/**
	 * Bound to the looper of the thread that constructs the fragment. notifiyCertificatesChanges
	 * posts through it, so the adapter refresh runs on that thread rather than the caller's.
	 */
	private Handler mUpdateHandler = new Handler();
	/**
	 * Stays false unless Done is pressed; onDismiss hands it to the engine.
	 */
	private boolean mAcceptChanges = false;

	public CertificateListFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.certificates, container, false);
		
		mEngine = Engine.getInstance(getActivity());
		
		mAdapter = new CertificateAdapter(getActivity(), mEngine);
			
		ListView list = (ListView)rootView.findViewById(R.id.certificate_list);
		
		list.setAdapter(mAdapter);
		// Row clicks do nothing; approval changes only through each row's switch.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			}
		});
		
		mAdapter.notifyDataSetChanged();
		
		// Reset on every view creation, so a recreated dialog starts as not accepted.
		mAcceptChanges  = false;
		
		Button b = (Button)rootView.findViewById(R.id.certificate_list_done);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before dismiss because dismissal leads to onDismiss, which reads the flag.
				mAcceptChanges = true;
				CertificateListFragment.this.dismiss();
			}
		});
		
		return rootView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
	 
		dialog.setTitle(R.string.key_certificate_approval_view_controller_title);
		// With back and outside touches blocked, Done is the way out of the dialog. The fragment's
		// setting is the one DialogFragment hands to its dialog.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
	    return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//left empty
	}
	
	@Override    
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, so a dismissal not caused by Done reports false.
		mEngine.finishCertificateApproval(mAcceptChanges);
	}
	
	public void notifiyCertificatesChanges() {
		// Before onCreateView the adapter is null and the call is dropped.
		if (mAdapter != null) {
			mUpdateHandler.post(new Runnable() {
			    @Override
			    public void run() {
			        mAdapter.notifyDataSetChanged();
			    }
			});
		}
	}
	
	private class CertificateAdapter extends BaseAdapter {

		Context mContext = null;
		Engine mEngine = null;
		
		public CertificateAdapter(Context context, Engine engine) {
			super();
			
			mContext = context;
			mEngine = engine;
		}

		@Override
		public final int getCount() {
			// Read live from the engine; the list picks up a new count only after
			// notifyDataSetChanged.
			return mEngine.numPendingCertificates();
		}

		@Override
		public final Object getItem(int position) {
			return mEngine.getPendingCertificate(position);
		}

		@Override
		public final long getItemId(int position) {
			// Ids are positions, so an id does not follow a certificate when the pending list
			// shifts.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout item;
			// Reuses the recycled row when there is one; only newly inflated rows get wrap-content
			// list layout params.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				item = (LinearLayout) inflater.inflate(R.layout.certificate_item, parent, false);
				item.setLayoutParams(new AbsListView.LayoutParams(
				        AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
			} else {
				item = (LinearLayout) convertView;
			}
			
			SSLCertificate cert = mEngine.getPendingCertificate(position);
			
			TextView tv = (TextView)item.findViewById(R.id.certificate_item_url);
			tv.setText(cert.mDevicename);

			tv = (TextView)item.findViewById(R.id.certificate_item_details);
			tv.setText(cert.mData);

			tv = (TextView)item.findViewById(R.id.certificate_item_modified);
			
			// The modified label shows only for certificates flagged as changed.
			if (cert.mHasChanged) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			item.setClickable(false);
			
			Switch s = (Switch)item.findViewById(R.id.certificate_item_approve);
			// A certificate is approved when first listed; later binds show the user's choice. The
			// tag lets the listener find the certificate bound to this row, since row views are
			// reused, so it is set before the switch changes.
			s.setTag(cert);
			if (!mCertificates.contains(cert)) {
				mCertificates.add(cert);
				cert.mApproved = true;
			}
			// If a reused row still has its previous listener, that listener fires here but reads
			// the new tag and writes back the same value.
			s.setChecked(cert.mApproved);
			// The listener is replaced on every bind, so each row has exactly one.
			s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Reads the certificate from the tag, not from the bind-time variable, so it
					// acts on the certificate the row shows now.
					SSLCertificate cert = (SSLCertificate) buttonView.getTag();
					if (cert != null) {
						cert.mApproved = isChecked;
					}
				}
			});
			
			return item;
		}		
	}
}
