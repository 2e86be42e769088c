// Stand-in for the Baidu map SDK's LocationData: a type the app declares a field of and never uses.
package com.baidu.mapapi.map;

public class LocationData {
}
