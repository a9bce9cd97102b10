package cn.braverex.ucmap;

import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Dispatcher thread: hands queued tile requests, oldest first, to paused workers. One lock guards
 * both the request and worker lists.
 */
final class TileLoader extends Thread {
    private Lock lock = new ReentrantLock();
    private Vector requests = new Vector();
    private Vector workers = new Vector();
    private TileSource source;

    /**
     * Queues a request to load the given tile.
     * @param tile
     * The reference to a tile.
     * @param x
     * The horizontal coordinate of the tile.
     * @param y
     * The vertical coordinate of the tile.
     * @param z
     * The level of the tile.
     * @return
     * Always 0.
     */
    public int addRequest(Tile tile, int x, int y, int z)
    {
        lock.lock();
    	requests.addElement(new TileRequest(tile, source, x, y, z));
        lock.unlock();
        return 0;
    }

    /**
     * Cancels all running workers and drops all pending requests.
     * @return
     * The number of running workers that were cancelled.
     */
    public int cancelAll()
    {
        // Takes the same lock as run(), so no request is handed out while workers are cancelled
        // and the queue is cleared.
        lock.lock();
        int cancelled = 0;
        int i, n;
        if ((n = workers.size() )>0)
            for (i = 0; i < n; i++)
            {
                // Only running workers are cancelled and counted. Paused ones stay as they are.
                if (((TileLoader$Thread_Param)(workers.get(i)))._thread.getThreadState()!= ThreadState.RUNNING)
                    continue;
                
                ((TileLoader$Thread_Param)(workers.get(i)))._thread.cancel();
                cancelled++;
            }
        //// release all the requests ////
        requests.clear();
        lock.unlock();
        return cancelled;
    }

    /**
     * Starts five worker threads and then this dispatcher thread.
     * @param number_of_workers
     * Not used; five workers are always started.
     * @param tileMapSource
     * The source the requests are loaded from.
     * @return
     * Currently it always return 0.
     */
    public int startWorkers(int number_of_workers, TileSource tileMapSource)
    {
        source = tileMapSource;
    	int i, n;
        n = 5;
        for (i=0; i<n; i++)
        {
            TileThread t= new TileThread();
            t.start();
            // The loader argument is not stored; only the thread set below is kept.
            TileLoader$Thread_Param p=new TileLoader$Thread_Param(this);
            p._thread = t;
            workers.addElement(p);
        }
        try {
			Thread.sleep(200);
		} catch (Exception e) {
			// ignored
		}
        // A thread can start only once, so startWorkers may run only once per loader.
        super.start();
        return 0;
    }

    /**
     * Continuously hands the oldest pending request to a paused worker.
     */
    @Override
    public void run()
    {
        int i, n;
        TileLoader$Thread_Param p = new TileLoader$Thread_Param(this);
        // This one object is refilled for every dispatch, so every worker receives the same
        // instance.
        TileRequest req = new TileRequest();
        p._thread = null;
        
        // Never exits. When no worker is paused or nothing is queued, it checks again at once.
        while(true)
        {
            lock.lock();
            p._thread = null;
            n = -1;
            if ((i = workers.size())>0)
            {
                int bFind = -1;
                // The first paused worker in list order gets the request.
                for(n=0; n<i; n++)
                {
                    if (((TileLoader$Thread_Param)(workers.get(n)))._thread.getThreadState()== ThreadState.PAUSED)
                    {
                        bFind = n;
                        break;
                    }
                }
                if (bFind>=0)
                {
                    p._thread = ((TileLoader$Thread_Param)(workers.get(bFind)))._thread;
                    n = -1;
                    if ((i = requests.size() )>0)
                    {
                        // Index 0 is the oldest request, so requests go out in the order they were
                        // added.
                        req.source = ((TileRequest)(requests.get(0))).source;
                        req.x = ((TileRequest)(requests.get(0))).x;
                        req.tile = ((TileRequest)(requests.get(0))).tile;
                        req.y = ((TileRequest)(requests.get(0))).y;
                        req.z = ((TileRequest)(requests.get(0))).z;
                        requests.remove(0);
                        // n now only flags that a request was taken (1) or that nothing can be
                        // dispatched (-1).
                        n = 1;
                    }
                }
            }
            lock.unlock();
            // load is called after unlocking, so addRequest and cancelAll are not blocked while a
            // worker receives its request.
            if (n != -1 && p._thread!= null)
            	p._thread.load(req);
        }
    }
}
