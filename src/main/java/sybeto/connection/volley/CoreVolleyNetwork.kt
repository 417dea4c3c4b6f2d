/*
 * Builds a Volley request queue with a disk cache in the context's cache directory and an
 * HttpURLConnection-based network; the init block builds and starts it once per instance, and
 * getRequestQueue returns that same queue afterwards.
 */
package sybeto.connection.volley

import android.content.Context

import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HttpStack
import com.android.volley.toolbox.HurlStack

class CoreVolleyNetwork private constructor(val mCtx:Context){
    lateinit var mInstance: CoreVolleyNetwork
    lateinit var mRequestQueue: RequestQueue

    init {
        mRequestQueue = getRequestQueue()
    }

    @Synchronized
    fun getInstance(): CoreVolleyNetwork {
        // Each call constructs a new object, which builds and starts its own queue, and overwrites
        // mInstance.
        mInstance = CoreVolleyNetwork(mCtx)
        return mInstance
    }

    fun getRequestQueue() : RequestQueue {
        if (::mRequestQueue.isInitialized) return mRequestQueue
        var maxSize = (Runtime.getRuntime().maxMemory() /1024).toInt() //runtime memory 로 설정
        // The cache limit is a quarter of maxMemory divided by 1024: a maxMemory of 268435456
        // gives 262144, then 65536.
        maxSize = maxSize/4


        val cache = DiskBasedCache(mCtx.cacheDir,maxSize)

        val network = BasicNetwork(HurlStack() as HttpStack)

        mRequestQueue = RequestQueue(cache, network)
        // Only the first call builds and starts the queue; later calls return it.
        mRequestQueue.start()

        return mRequestQueue

    }


}
