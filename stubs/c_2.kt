// Stand-in (DataStore): the state holding the data.
package downloader

class c_2(@JvmField val b: Any?) : d1_2()
