// Stand-in (DataStore): the state before the file is read.
package downloader

object e1_2 : d1_2()
