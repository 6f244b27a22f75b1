/*
 * Runs a train-then-query round trip for matrix sketching. It builds 200 hourly rows of three
 * comma-separated features, where the second is about twice the first and the third about half of
 * it. It trains a model under a fixed key, queries four rows through the same key and parameters,
 * and prints the indented JSON answer.
 */
package com.norvatia.ml.example;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingQuery;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Trains a matrix-sketching model on Redis with made-up observations of three features that move
 * together, queries it with four points of which the third is far off, and prints the answer.
 */
public class MatrixSketchingExample {

	public static void main(String[] args) throws Exception {
		// A fixed seed makes the generated rows the same on every run.
		Random random = new Random(42);
		List<String> observations = new ArrayList<>();
		for (int hour = 0; hour < 200; hour++) {
			// A 24-hour cycle around 50 with amplitude 30, plus unit Gaussian noise. At hour 6 the
			// sine is 1, giving about 80; at hour 18 it gives about 20.
			double load = 50 + 30 * Math.sin(2 * Math.PI * hour / 24) + random.nextGaussian();
			// Each row is load, 2*load and load/2, each with its own noise, so the columns stay
			// close to the ratio 1:2:0.5.
			observations.add(load + "," + (2 * load + random.nextGaussian()) + "," + (load / 2 + random.nextGaussian()));
		}

		// Training stores this key's algorithm in the property file, and the query's algorithm
		// check compares against it, so both calls use this one key.
		ModelKey modelKey = new ModelKey("example-user", "example-model", "MATRIX_SKETCHING");
		MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject());
		new MatrixSketchingTrainer().train(new TrainerParameters(modelKey, new TimeSeriesData().setList(observations)),
				parameters, Storage.REDIS);

		// Rows one, two and four keep the 1:2:0.5 ratio of the training data; the third, 60,10,90,
		// breaks it.
		List<String> points = Arrays.asList("60,120,30", "40,80,20", "60,10,90", "70,140,35");
		// toString(2) indents the printed JSON by two spaces per level.
		System.out.println(new MatrixSketchingQuery()
				.query(new QueryParameters(modelKey, new TimeSeriesData().setList(points)), parameters, Storage.REDIS)
				.toJSON().toString(2));
	}
}
