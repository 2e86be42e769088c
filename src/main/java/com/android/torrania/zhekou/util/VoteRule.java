package com.android.torrania.zhekou.util;

/**
 * 投票规则
 *
 */
public class VoteRule {

	/**
	 * 摇一摇的次数决定了投票的可投票数
	 * @param shakeNums
	 * @return
	 */
	public static int voteNum(int shakeNums){
		//如果为0
		//摇0次，能投票：0票
		//0< 摇<= 10次， 能投票：1票
		//10 <摇<= 20 ，能投票：2票
		//20< 摇<= 30 ，能投票：3张
		//30 <摇<40， 能投票：4票
		//40<=摇 <50， 能投票：5票
		//50<=摇，能投票：6票
		
		int voteNums;
		// Boundaries follow the table above: 10 gives 1, 30 gives 3, 40 gives 5, 35 gives 4. Any
		// count not matched, including 50 and over and negative counts, gives 6.
		if(shakeNums == 0){
			voteNums = 0;
		}else if(shakeNums > 0 && shakeNums <= 10){
			voteNums = 1;
		}else if(shakeNums > 10 && shakeNums <= 20){
			voteNums = 2;
		}else if(shakeNums > 20 && shakeNums <= 30){
			voteNums = 3;
		}else if(shakeNums > 30 && shakeNums < 40){
			voteNums = 4;
		}else if(shakeNums >= 40 && shakeNums < 50){
			voteNums = 5;
		}else{
			voteNums = 6;
		}
		return voteNums;
	} 
}
