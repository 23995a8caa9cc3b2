// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A thread's handle on the in-memory store. getDefaultInstance returns the same instance on the
 * same thread, counting the opens; close releases one of them.
 */
class Realm private constructor(val configuration: RealmConfiguration) {

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }
    }

    private var openCount = 0

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    fun beginTransaction() {
        RealmStore.writeLock.lock()
    }

    fun commitTransaction() {
        check(RealmStore.writeLock.isHeldByCurrentThread) { "Changing Realm data can only be done from inside a transaction." }
        RealmStore.writeLock.unlock()
    }

    fun insertOrUpdate(obj: RealmObject) {
        checkInTransaction()
        RealmStore.insertOrUpdate(obj)
    }

    fun insertOrUpdate(objects: Collection<RealmObject>) {
        checkInTransaction()
        for (obj in objects) {
            RealmStore.insertOrUpdate(obj)
        }
    }

    /**
     * Runs the transaction on a background thread with that thread's own instance, then calls
     * onSuccess on this thread's looper.
     */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess) {
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        val config = configuration
        asyncExecutor.execute {
            val bgRealm = getInstance(config)
            bgRealm.beginTransaction()
            try {
                transaction.execute(bgRealm)
            } finally {
                bgRealm.commitTransaction()
                bgRealm.close()
            }
            handler.post { onSuccess.onSuccess() }
        }
    }

    fun close() {
        if (openCount == 0) return
        openCount--
        if (openCount == 0 && threadInstance.get() === this) {
            threadInstance.remove()
        }
    }

    internal fun checkInTransaction() {
        check(RealmStore.writeLock.isHeldByCurrentThread) {
            "Cannot modify managed objects outside of a write transaction."
        }
    }

    companion object {
        @Volatile
        internal var applicationContext: Context? = null
        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null
        private val threadInstance = ThreadLocal<Realm>()
        private val asyncExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "RealmAsyncTransaction").apply { isDaemon = true }
        }

        fun init(context: Context) {
            if (applicationContext == null) {
                applicationContext = context.applicationContext ?: context
            }
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        fun getDefaultInstance(): Realm {
            val config = checkNotNull(defaultConfiguration) {
                "Call `Realm.init(Context)` and `Realm.setDefaultConfiguration()` before calling this method."
            }
            return getInstance(config)
        }

        private fun getInstance(configuration: RealmConfiguration): Realm {
            var realm = threadInstance.get()
            if (realm == null || realm.configuration !== configuration) {
                RealmStore.open(configuration)
                realm = Realm(configuration)
                threadInstance.set(realm)
            }
            realm.openCount++
            return realm
        }
    }
}
