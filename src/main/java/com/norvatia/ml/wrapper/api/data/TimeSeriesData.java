package com.norvatia.ml.wrapper.api.data;

import java.util.List;

/**
 * The data of a request: points as text (list) or as numbers (doubleList), how many of them train
 * and how many are queried, or an outage episode as JSON text.
 */
public class TimeSeriesData {
	private List<String> list = null;
	private List<Double> doubleList = null;
	private int trainListSize = 0;
	private int queryListSize = 0;
	private String episode = null;

	public List<String> getList() {
		return list;
	}

	public TimeSeriesData setList(List<String> list) {
		this.list = list;
		return this;
	}

	public List<Double> getDoubleList() {
		return doubleList;
	}

	public TimeSeriesData setDoubleList(List<Double> doubleList) {
		this.doubleList = doubleList;
		return this;
	}

	public int getTrainListSize() {
		return trainListSize;
	}

	public TimeSeriesData setTrainListSize(int trainListSize) {
		this.trainListSize = trainListSize;
		return this;
	}

	public int getQueryListSize() {
		return queryListSize;
	}

	public TimeSeriesData setQueryListSize(int queryListSize) {
		this.queryListSize = queryListSize;
		return this;
	}

	public String getEpisode() {
		return episode;
	}

	public TimeSeriesData setEpisode(String episode) {
		this.episode = episode;
		return this;
	}
}
