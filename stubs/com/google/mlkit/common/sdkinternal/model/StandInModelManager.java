// Stand-in for the model download service of MLKit's unserved packages: a model counts as downloaded once download was asked for; the state is a marker file in the app's files.
package com.google.mlkit.common.sdkinternal.model;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Keeps which models of one kind were downloaded, in files/mlkit_models/KIND/NAME. */
public class StandInModelManager<T extends RemoteModel> implements RemoteModelManagerInterface<T> {

  /** Makes the model back from its name. */
  public interface ModelFactory<T> {
    T fromName(String name);
  }

  private final String kind;
  private final ModelFactory<T> factory;

  public StandInModelManager(String kind, ModelFactory<T> factory) {
    this.kind = kind;
    this.factory = factory;
  }

  private File dir() {
    return new File(MlKitContext.getInstance().getApplicationContext().getFilesDir(),
        "mlkit_models/" + kind);
  }

  private File file(T model) {
    return new File(dir(), Uri.encode(model.getModelName()));
  }

  @Override
  public Task<Void> download(T model, DownloadConditions conditions) {
    try {
      File f = file(model);
      if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) {
        throw new IOException("cannot make " + f.getParent());
      }
      if (!f.exists() && !f.createNewFile()) {
        throw new IOException("cannot write " + f);
      }
      // Only an empty marker file is made and the conditions are ignored, unlike MLKit, which
      // fetches the model and honours them.
      return Tasks.forResult(null);
    } catch (IOException e) {
      return Tasks.forException(e);
    }
  }

  @Override
  public Task<Boolean> isModelDownloaded(T model) {
    return Tasks.forResult(file(model).exists());
  }

  @Override
  public Task<Void> deleteDownloadedModel(T model) {
    File f = file(model);
    if (f.exists() && !f.delete()) {
      return Tasks.forException(new IOException("cannot delete " + f));
    }
    return Tasks.forResult(null);
  }

  @Override
  public Task<Set<T>> getDownloadedModels() {
    Set<T> models = new HashSet<>();
    String[] names = dir().list();
    if (names != null) {
      for (String name : names) {
        models.add(factory.fromName(Uri.decode(name)));
      }
    }
    return Tasks.forResult(models);
  }
}
