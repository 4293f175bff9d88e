/*
 * Shows the community hub, a set of cards whose click handlers are attached once the view exists.
 * The chats and blogs cards swap the host's fragment_container for another fragment through the
 * parent fragment manager and push the swap onto the back stack, so Back returns here. The news,
 * loads, SOS and rating cards only show a short "coming soon" toast. Every click is logged under
 * the file-level tag.
 */
package ru.cyravik.app

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

private const val TAG = "CommunityFragment"

class CommunityFragment : Fragment() {
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "onCreateView called")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_community, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated called")
        
        // Each card id must exist in fragment_community, since the lookup result is used with no
        // null check.
        view.findViewById<View>(R.id.card_chats).setOnClickListener { 
            Log.d(TAG, "card_chats clicked")
            // fragment_container has to be a view in the hosting activity, because the parent
            // manager resolves that id there, not inside this fragment's layout.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ChatFragment())
                .addToBackStack(null)
                .commit()
        }
        
        view.findViewById<View>(R.id.card_news).setOnClickListener {
            Log.d(TAG, "card_news clicked")
            android.widget.Toast.makeText(requireContext(), "📢 Народные новости — скоро!", android.widget.Toast.LENGTH_SHORT).show()
        }
        
        view.findViewById<View>(R.id.card_blogs).setOnClickListener {
            Log.d(TAG, "card_blogs CLICKED!")
            // Any exception thrown while building or committing the transaction is logged and
            // shown as a long toast, and the screen stays as it is.
            try {
                // Прямая замена фрагмента без анимации
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, BlogListFragment())
                    .addToBackStack(null)
                    .commit()
            } catch (e: Exception) {
                Log.e(TAG, "Error: ${e.message}", e)
                android.widget.Toast.makeText(requireContext(), "❌ Ошибка: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
            }
        }
        
        // Like the news, SOS and rating cards, this only shows a toast and leaves the screen
        // unchanged.
        view.findViewById<View>(R.id.card_loads).setOnClickListener {
            Log.d(TAG, "card_loads clicked")
            android.widget.Toast.makeText(requireContext(), "🚛 Попутные грузы — скоро!", android.widget.Toast.LENGTH_SHORT).show()
        }
        
        view.findViewById<View>(R.id.card_sos).setOnClickListener {
            Log.d(TAG, "card_sos clicked")
            android.widget.Toast.makeText(requireContext(), "🚨 SOS — скоро!", android.widget.Toast.LENGTH_SHORT).show()
        }
        
        view.findViewById<View>(R.id.card_rating).setOnClickListener {
            Log.d(TAG, "card_rating clicked")
            android.widget.Toast.makeText(requireContext(), "🏆 Рейтинг — скоро!", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
