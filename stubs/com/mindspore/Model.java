// Stand-in for the MindSpore Lite engine (not served by any registry): runs a model file of one dense layer.
package com.mindspore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model of the stand-in engine. Its file is JSON: {"input": {"name", "shape"}, "weights":
 * [[...] per input feature], "bias": [...], "learningRate"}. The layer maps the last dimension of
 * the input (the features) to the outputs: y = x W + b over each row. In train mode the inputs are
 * the data and the label, and a step of gradient descent on the mean squared error leaves the loss
 * as the output.
 */
public class Model {
  private MSTensor input;
  private MSTensor label;
  private MSTensor output;
  private float[][] weights;
  private float[] bias;
  private float learningRate;
  private boolean trainMode;

  /** Loads the model file; false when it cannot be read or is no model of this engine. */
  public boolean build(String modelPath) {
    // A MindSpore Lite .ms file is not JSON, so it gives false here.
    try {
      JSONObject model = new JSONObject(new String(Files.readAllBytes(Paths.get(modelPath)),
          StandardCharsets.UTF_8));
      JSONObject in = model.getJSONObject("input");
      JSONArray w = model.getJSONArray("weights");
      JSONArray b = model.getJSONArray("bias");
      weights = new float[w.length()][b.length()];
      for (int i = 0; i < w.length(); i++) {
        for (int o = 0; o < b.length(); o++) weights[i][o] = (float) w.getJSONArray(i).getDouble(o);
      }
      bias = new float[b.length()];
      for (int o = 0; o < bias.length; o++) bias[o] = (float) b.getDouble(o);
      learningRate = (float) model.optDouble("learningRate", 0.01);
      JSONArray s = in.getJSONArray("shape");
      int[] shape = new int[s.length()];
      for (int i = 0; i < shape.length; i++) shape[i] = s.getInt(i);
      if (shape.length == 0 || shape[shape.length - 1] != weights.length || bias.length == 0) {
        return false;
      }
      input = new MSTensor(in.getString("name"), shape);
      shapeOutputs();
      return true;
    } catch (IOException | JSONException e) {
      return false;
    }
  }

  private void shapeOutputs() {
    int[] shape = input.getShape();
    shape[shape.length - 1] = bias.length;
    output = new MSTensor("output", shape);
    label = new MSTensor("label", shape);
  }

  public List<MSTensor> getInputs() {
    List<MSTensor> inputs = new ArrayList<>();
    inputs.add(input);
    if (trainMode) inputs.add(label);
    return inputs;
  }

  /** The outputs of the last run: the layer's result, or in train mode the loss. */
  public List<MSTensor> getOutputs() {
    return Collections.singletonList(output);
  }

  /** Gives the inputs new shapes; the features (last dimension) cannot change. */
  public boolean resize(List<MSTensor> inputs, int[][] dims) {
    if (inputs.size() != 1 || inputs.get(0) != input || dims.length != 1 || dims[0].length == 0
        || dims[0][dims[0].length - 1] != weights.length) {
      return false;
    }
    for (int d : dims[0]) {
      if (d <= 0) return false;
    }
    input.shape = dims[0].clone();
    input.data = new float[MSTensor.count(dims[0])];
    shapeOutputs();
    return true;
  }

  public boolean setTrainMode(boolean train) {
    trainMode = train;
    if (!train) shapeOutputs();
    return true;
  }

  private float[] forward() {
    int features = weights.length;
    float[] y = new float[input.data.length / features * bias.length];
    for (int r = 0; r < input.data.length / features; r++) {
      for (int o = 0; o < bias.length; o++) {
        float sum = bias[o];
        for (int i = 0; i < features; i++) sum += input.data[r * features + i] * weights[i][o];
        y[r * bias.length + o] = sum;
      }
    }
    return y;
  }

  public boolean predict() {
    if (trainMode) return false;
    output.data = forward();
    return true;
  }

  /** One step of gradient descent towards the label; the output holds the loss before it. */
  public boolean runStep() {
    if (!trainMode) return false;
    int features = weights.length;
    float[] y = forward();
    float loss = 0;
    float[] grad = new float[y.length];
    for (int k = 0; k < y.length; k++) {
      float diff = y[k] - label.data[k];
      loss += diff * diff / y.length;
      grad[k] = 2 * diff / y.length;
    }
    for (int r = 0; r < y.length / bias.length; r++) {
      for (int o = 0; o < bias.length; o++) {
        float g = grad[r * bias.length + o];
        for (int i = 0; i < features; i++) {
          weights[i][o] -= learningRate * g * input.data[r * features + i];
        }
        bias[o] -= learningRate * g;
      }
    }
    output = new MSTensor("loss", new int[] {1});
    output.data[0] = loss;
    return true;
  }

  /** Writes the model, with its trained weights, as a file this engine can load. */
  public boolean export(String fileName) {
    // Writes JSON, which MindSpore Lite itself cannot load as a model.
    try (OutputStream out = new FileOutputStream(fileName)) {
      JSONArray w = new JSONArray();
      for (float[] row : weights) {
        JSONArray r = new JSONArray();
        for (float v : row) r.put((double) v);
        w.put(r);
      }
      JSONArray b = new JSONArray();
      for (float v : bias) b.put((double) v);
      JSONArray shape = new JSONArray();
      for (int d : input.shape) shape.put(d);
      JSONObject model = new JSONObject()
          .put("input", new JSONObject().put("name", input.tensorName()).put("shape", shape))
          .put("weights", w).put("bias", b).put("learningRate", (double) learningRate);
      out.write(model.toString().getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (IOException | JSONException e) {
      return false;
    }
  }
}
