package com.ixrotor.android.mln.streams.adapter

/**
 *  Interface definitions for reporting data updates between streams of the adapter.
 */
interface StreamRouter {

    /**
     *  A [StreamRouter] which has the ability to remove a [StreamData] from its data-set.
     */
    interface Remover : StreamRouter {

        /**
         *  Request that the given [data] is removed from this [Remover] instance,
         *  and all attached adapter-views are notified as such.
         */
        fun removeData(data: StreamData)
    }

    /**
     *  A [StreamRouter] which has the ability to move a [StreamData] instance to a specific position in its data-set.
     */
    interface Mover : StreamRouter {

        /**
         *  Move a [source] [StreamData] object to a new destination given by [target].
         *
         *  If the move was successful: this [Mover] must *align* its data-set and notify all attached adapter-views
         *  that a change has occurred.
         */
        fun moveData(source: StreamData, target: StreamData)
    }

    /**
     *  A [StreamRouter] which has the ability to accept a [StreamData] into its data-set,
     *  and to acknowledge the dismissal of a [StreamData] from its data-set.
     */
    interface Acceptor : StreamRouter {

        /**
         *  Request that the given [data] joins this [Acceptor] instance, and its content is incorporated into the adapter's data-set.
         */
        fun acceptData(data: StreamData)

        /**
         *  Acknowledge that the given [data] has fallen out of this [Acceptor] instance.
         */
        fun dismissData(data: StreamData)
    }
}
