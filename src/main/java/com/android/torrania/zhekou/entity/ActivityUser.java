/*
 * Carries one activity participant as parsed by ActivityUsersBuilder: id, name, photo, rank, vote
 * count, a voted flag, the last-vote text and a millisecond timestamp derived from it. Being
 * Parcelable, it can be passed between Android components, and writeToParcel and CREATOR must
 * handle the eight fields in the same order.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivityUser implements Parcelable {

	/**
	 * Values expected in voted; ActivityUsersBuilder computes nextVoteTime only when voted equals
	 * VOTED.
	 */
	public final static int UNVOTED = 0;
	public final static int  VOTED = 1; 

	private int id;
	private String name;
	private String photo;
	private int rank;
	private int votes;
	private int voted;
	private String lastVote;
	/**
	 * Epoch milliseconds; stays 0 unless the builder found a non-empty lastVote with voted set to
	 * VOTED.
	 */
	private long nextVoteTime;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public int getVotes() {
		return votes;
	}
	public void setVotes(int votes) {
		this.votes = votes;
	}
	public int getVoted() {
		return voted;
	}
	public void setVoted(int voted) {
		this.voted = voted;
	}
	public String getLastVote() {
		return lastVote;
	}
	public void setLastVote(String lastVote) {
		this.lastVote = lastVote;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public long getNextVoteTime() {
		return nextVoteTime;
	}
	public void setNextVoteTime(long nextVoteTime) {
		this.nextVoteTime = nextVoteTime;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(photo);
		dest.writeInt(rank);
		dest.writeInt(votes);
		dest.writeInt(voted);
		dest.writeString(lastVote);
		dest.writeLong(nextVoteTime);
	}
	
	public static final Parcelable.Creator<ActivityUser> CREATOR = new Parcelable.Creator<ActivityUser>() {

		@Override
		public ActivityUser createFromParcel(Parcel source) {
			ActivityUser user = new ActivityUser();
			user.setId(source.readInt());
			user.setName(source.readString());
			user.setPhoto(source.readString());
			user.setRank(source.readInt());
			user.setVotes(source.readInt());
			user.setVoted(source.readInt());
			user.setLastVote(source.readString());
			user.setNextVoteTime(source.readLong());
			return user;
		}

		@Override
		public ActivityUser[] newArray(int size) {
			return new ActivityUser[size];
		}

	};

}
