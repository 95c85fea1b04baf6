// Stand-in for the codec module: byte buffers as input and output, and parser and writer states.
module swim.codec {
  exports swim.codec;
}
