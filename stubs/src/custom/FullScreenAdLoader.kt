// Stand-in for the sourceType 1 ad network's FullScreenAdLoader (SDK not named by the code, not to be had):
// answers no fill, see NoFillAdLoader.
package custom

class FullScreenAdLoader : NoFillAdLoader()
