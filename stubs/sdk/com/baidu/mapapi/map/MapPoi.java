// Stand-in for the Baidu map SDK's MapPoi: a point of interest clicked on the map. The stand-in
// map shows no points of interest, so none is ever passed.
package com.baidu.mapapi.map;

public class MapPoi {
}
