<script type="text/javascript">
// Opening one section closes the others.
document.addEventListener("toggle", function (event) {
  var opened = event.target;
  if (!opened.open) { return; }
  var all = document.getElementsByTagName("details");
  for (var i = 0; i < all.length; i++) {
    if (all[i] !== opened) { all[i].open = false; }
  }
}, true);
</script>
