// Stand-in (DataStore): the state holding the data read or written last.
package downloader

class c_2(@JvmField val b: Any?) : d1_2()
