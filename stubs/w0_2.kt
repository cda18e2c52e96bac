// Stand-in (DataStore): the state after the file failed to read.
package downloader

class w0_2(@JvmField val b: Throwable) : d1_2()
