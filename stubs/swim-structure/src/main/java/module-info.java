// Stand-in for the structure module: swim's value model and its forms.
module swim.structure {
  exports swim.structure;
}
