// Stand-in for the media library's load event info, under the short name CallbackAdapter uses.
package q0

class t_2
