// Stand-in for the Baidu location SDK's listener: the callback a LocationClient delivers each
// report to, on the main looper.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
