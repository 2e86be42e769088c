// Stand-in for the Baidu map SDK's PopupClickListener: told when the shown popup is tapped.
package com.baidu.mapapi.map;

public interface PopupClickListener {

	void onClickedPopup();
}
