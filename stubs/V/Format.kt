// Stand-in for the media library's format, under the short name CallbackAdapter uses.
package V

class c_2
