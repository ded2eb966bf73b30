package uk.co.elvilio.app.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** Re-renders the widgets from background work. */
class WidgetWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    Widgets.refresh(applicationContext)
    return Result.success()
  }
}
