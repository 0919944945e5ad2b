// Script included by the bbNG example page through bbNG:jsFile.
var exampleScriptLoaded = true;
