/*
 * A failure panel that offers a link to the wireless settings. When shown, it picks its message by
 * whether the network is connected.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.common_lib.R;
import cn.cydevex.netlib.NetworkMonitor;
import cn.cydevex.netlib.Util;

public class LoadFailView extends RelativeLayout {
	
	TextView textErrMsg;
	Context context;
	
	public LoadFailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.view_load_fail, this);
        this.context = context;
        
        textErrMsg = (TextView) findViewById(R.id.textErrMsg);
        // The settings link uses the context saved in init.
        findViewById(R.id.textNetSetting).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.openWirelessSetting(context);
			}
		});
	}
	
	public void showLoadFail() {
		setVisibility(View.VISIBLE);

		// One message is shown when the network is connected, another when it is not.
		if(NetworkMonitor.isNetworkConnected()) {
			textErrMsg.setText("加载失败");
		}
		else {
			textErrMsg.setText("网络不给力哦~");
		}
	}
}
